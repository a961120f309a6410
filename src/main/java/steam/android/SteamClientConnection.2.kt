package steam.android

import `in`.galtano.javasteam.enums.EResult

/**
 * Null counts as not expired, so only these four results mark the session as one that needs a new
 * login.
 */
internal fun EResult?.isExpiredSteamSession(): Boolean =
    this == EResult.InvalidPassword || this == EResult.Expired ||
        this == EResult.Revoked || this == EResult.AccessDenied

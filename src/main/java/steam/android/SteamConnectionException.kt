/*
 * Signals a failed Steam connection as an IllegalStateException, keeping the EResult when one is
 * known.
 */
package steam.android

import `in`.galtano.javasteam.enums.EResult

internal class SteamConnectionException(val result: EResult?) :
    IllegalStateException("Steam connection failed")

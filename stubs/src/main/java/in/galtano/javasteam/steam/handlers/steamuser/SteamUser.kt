// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam.handlers.steamuser

import `in`.galtano.javasteam.enums.EResult
import `in`.galtano.javasteam.steam.handlers.ClientMsgHandler
import `in`.galtano.javasteam.steam.handlers.steamapps.License
import `in`.galtano.javasteam.steam.handlers.steamapps.callback.LicenseListCallback
import `in`.galtano.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback
import `in`.galtano.javasteam.steam.steamclient.SteamClient
import `in`.galtano.javasteam.types.SteamID

class LogOnDetails {
    var username: String = ""
    var accessToken: String? = null
    var shouldRememberPassword: Boolean = false
}

/** Logs on with a refresh token the stand-in issued; the licence list follows a good logon. */
class SteamUser(client: SteamClient) : ClientMsgHandler(client) {
    fun logOn(details: LogOnDetails) {
        // Callbacks are posted before logOn returns; a real logon posts them only after Steam
        // replies.
        val server = client.description ?: return client.post(LoggedOnCallback(EResult.NoConnection, null))
        val account = server.account(details.username)
        if (account == null || account.token != details.accessToken) {
            client.post(LoggedOnCallback(EResult.AccessDenied, null))
            return
        }
        client.account = account
        client.post(LoggedOnCallback(EResult.OK, SteamID(account.steamId)))
        // Every licence carries access token 0 here, where Steam sends each package's own token.
        client.post(LicenseListCallback(EResult.OK, account.packages.map { License(it, 0) }))
    }
}

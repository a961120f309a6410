// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.rpc.service

import `in`.galtano.javasteam.enums.EResult
import `in`.galtano.javasteam.protobufs.steamclient.SteammessagesPlayerSteamclient.CPlayer_GetOwnedGames_Request
import `in`.galtano.javasteam.protobufs.steamclient.SteammessagesPlayerSteamclient.CPlayer_GetOwnedGames_Response
import `in`.galtano.javasteam.steam.handlers.steamapps.SteamApps
import `in`.galtano.javasteam.steam.handlers.steamunifiedmessages.ServiceMethodResponse
import `in`.galtano.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages
import `in`.galtano.javasteam.steam.handlers.steamunifiedmessages.UnifiedService
import `in`.galtano.javasteam.steam.steamclient.AsyncJobSingle

class Player(unifiedMessages: SteamUnifiedMessages) : UnifiedService(unifiedMessages) {
    /** The games among the account's licensed apps; another account's id is refused. */
    fun getOwnedGames(request: CPlayer_GetOwnedGames_Request) = AsyncJobSingle.of {
        val client = unifiedMessages.client
        val account = client.account
        val server = client.description
        if (account == null || server == null || account.steamId != request.steamid) {
            ServiceMethodResponse(EResult.AccessDenied, CPlayer_GetOwnedGames_Response(emptyList()))
        } else {
            // includePlayedFreeGames is ignored here, so only licensed apps of type "game" are
            // listed; Steam also lists free games the account has played when that flag is set.
            val games = checkNotNull(client.getHandler(SteamApps::class.java)).ownedApps().sorted().mapNotNull { id ->
                server.app(id)?.takeIf { it.optString("type").equals("game", true) }
                    ?.let { CPlayer_GetOwnedGames_Response.Game(id, if (request.includeAppinfo) it.optString("name") else "") }
            }
            ServiceMethodResponse(EResult.OK, CPlayer_GetOwnedGames_Response(games))
        }
    }
}

// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam.handlers.steamunifiedmessages

import `in`.galtano.javasteam.steam.handlers.ClientMsgHandler
import `in`.galtano.javasteam.steam.steamclient.SteamClient

class SteamUnifiedMessages(client: SteamClient) : ClientMsgHandler(client) {
    fun <T : UnifiedService> createService(type: Class<T>): T =
        type.getConstructor(SteamUnifiedMessages::class.java).newInstance(this)
}

abstract class UnifiedService(val unifiedMessages: SteamUnifiedMessages)

class ServiceMethodResponse<T>(val result: `in`.galtano.javasteam.enums.EResult, val body: T)

// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam.handlers

import `in`.galtano.javasteam.steam.SteamDescription
import `in`.galtano.javasteam.steam.steamclient.SteamClient

abstract class ClientMsgHandler(val client: SteamClient) {
    protected fun server(): SteamDescription = checkNotNull(client.description) { "not connected" }
}

// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam.steamclient.callbacks

import `in`.galtano.javasteam.steam.steamclient.callbackmgr.CallbackMsg

class ConnectedCallback : CallbackMsg()

class DisconnectedCallback(val isUserInitiated: Boolean) : CallbackMsg()

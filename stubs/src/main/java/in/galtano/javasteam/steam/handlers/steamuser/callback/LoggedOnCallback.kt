// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam.handlers.steamuser.callback

import `in`.galtano.javasteam.enums.EResult
import `in`.galtano.javasteam.steam.steamclient.callbackmgr.CallbackMsg
import `in`.galtano.javasteam.types.SteamID

class LoggedOnCallback(val result: EResult, val clientSteamID: SteamID?) : CallbackMsg()

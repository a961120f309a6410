// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam.steamclient

import `in`.galtano.javasteam.steam.SteamDescription
import `in`.galtano.javasteam.steam.authentication.SteamAuthentication
import `in`.galtano.javasteam.steam.discovery.ServerRecord
import `in`.galtano.javasteam.steam.discovery.SmartCMServerList
import `in`.galtano.javasteam.steam.handlers.ClientMsgHandler
import `in`.galtano.javasteam.steam.handlers.steamapps.SteamApps
import `in`.galtano.javasteam.steam.handlers.steamuser.SteamUser
import `in`.galtano.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages
import `in`.galtano.javasteam.steam.steamclient.callbackmgr.CallbackMsg
import `in`.galtano.javasteam.steam.steamclient.callbacks.ConnectedCallback
import `in`.galtano.javasteam.steam.steamclient.callbacks.DisconnectedCallback
import `in`.galtano.javasteam.steam.steamclient.configuration.SteamConfiguration
import kotlinx.coroutines.channels.Channel

/**
 * Connecting reads the local description in place of a CM server; without one the connection drops.
 */
class SteamClient(val configuration: SteamConfiguration) {
    val callbacks = Channel<CallbackMsg>(Channel.UNLIMITED)
    val servers = SmartCMServerList(configuration.serverListProvider)
    val authentication = SteamAuthentication(this)
    val handlers: List<ClientMsgHandler> = listOf(SteamUser(this), SteamApps(this), SteamUnifiedMessages(this))

    @Volatile var description: SteamDescription? = null
        private set
    /** The account logged on over this connection. */
    @Volatile var account: SteamDescription.Account? = null

    inline fun <reified T : ClientMsgHandler> getHandler(): T? = getHandler(T::class.java)

    fun <T : ClientMsgHandler> getHandler(type: Class<T>): T? = handlers.firstOrNull(type::isInstance)?.let(type::cast)

    /**
     * The server argument is ignored: connecting only rereads the description file and posts the
     * result at once, where the library opens a connection to that server.
     */
    fun connect(server: ServerRecord) {
        description = SteamDescription.read()
        post(if (description != null) ConnectedCallback() else DisconnectedCallback(false))
    }

    fun disconnect() {
        val was = description
        description = null
        account = null
        if (was != null) post(DisconnectedCallback(true))
    }

    fun post(message: CallbackMsg) {
        callbacks.trySend(message)
    }
}

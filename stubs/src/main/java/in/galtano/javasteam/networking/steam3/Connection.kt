// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.networking.steam3

import java.net.InetAddress
import java.net.InetSocketAddress

/** A transport to a CM server; subclasses report their events through the on* members. */
abstract class Connection {
    val connected = mutableListOf<() -> Unit>()
    val netMsgReceived = mutableListOf<(NetMsgEventArgs) -> Unit>()
    val disconnected = mutableListOf<(Boolean) -> Unit>()

    abstract val currentEndPoint: InetSocketAddress?
    abstract val protocolTypes: ProtocolTypes
    abstract val localIP: InetAddress?

    abstract fun connect(endPoint: InetSocketAddress, timeout: Int)
    abstract fun disconnect(userInitiated: Boolean)
    abstract fun send(data: ByteArray)

    protected fun onConnected() = connected.forEach { it() }
    protected fun onNetMsgReceived(args: NetMsgEventArgs) = netMsgReceived.forEach { it(args) }
    protected fun onDisconnected(userInitiated: Boolean) = disconnected.forEach { it(userInitiated) }
}

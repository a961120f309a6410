// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam.discovery

import `in`.galtano.javasteam.networking.steam3.ProtocolTypes
import java.util.EnumSet

data class ServerRecord(val host: String, val port: Int, val protocolTypes: EnumSet<ProtocolTypes>) {
    companion object {
        /** Parses "host:port" (port 443 when absent). */
        @JvmStatic
        fun createWebSocketServer(address: String): ServerRecord {
            val colon = address.lastIndexOf(':')
            val host = if (colon < 0) address else address.substring(0, colon)
            val port = if (colon < 0) 443 else address.substring(colon + 1).toInt()
            return ServerRecord(host, port, EnumSet.of(ProtocolTypes.WEB_SOCKET))
        }
    }
}

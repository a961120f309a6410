// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam.discovery

class SmartCMServerList(private val provider: MemoryServerListProvider) {
    val allEndPoints: List<ServerRecord> get() = provider.servers

    companion object {
        /** The stand-in's default CM is the local description, named by this loopback address. */
        @JvmStatic
        fun getDefaultServerWebSocket(): String = "localhost:443"
    }
}

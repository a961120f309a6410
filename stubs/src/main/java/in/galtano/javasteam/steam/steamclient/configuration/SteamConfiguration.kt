// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam.steamclient.configuration

import `in`.galtano.javasteam.networking.steam3.Connection
import `in`.galtano.javasteam.networking.steam3.ProtocolTypes
import `in`.galtano.javasteam.steam.discovery.MemoryServerListProvider
import java.util.EnumSet
import okhttp3.OkHttpClient

/**
 * The client here reads only serverListProvider; the protocol types, HTTP client and connection
 * factory have no effect, unlike in the library.
 */
class SteamConfiguration private constructor(
    val protocolTypes: EnumSet<ProtocolTypes>,
    val httpClient: OkHttpClient?,
    val serverListProvider: MemoryServerListProvider,
    val connectionFactory: ((SteamConfiguration, ProtocolTypes) -> Connection)?,
) {
    class Builder {
        private var protocols = EnumSet.of(ProtocolTypes.TCP, ProtocolTypes.WEB_SOCKET)
        private var http: OkHttpClient? = null
        private var servers = MemoryServerListProvider()
        private var factory: ((SteamConfiguration, ProtocolTypes) -> Connection)? = null

        fun withProtocolTypes(types: ProtocolTypes) = apply { protocols = EnumSet.of(types) }
        fun withHttpClient(client: OkHttpClient) = apply { http = client }
        fun withServerListProvider(provider: MemoryServerListProvider) = apply { servers = provider }
        fun withConnectionFactory(create: (SteamConfiguration, ProtocolTypes) -> Connection) = apply { factory = create }
        fun build() = SteamConfiguration(protocols, http, servers, factory)
    }

    companion object {
        @JvmStatic
        fun create(configure: (Builder) -> Unit): SteamConfiguration = Builder().also(configure).build()
    }
}

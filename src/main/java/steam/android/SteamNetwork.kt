/*
 * Holds the shared Steam networking objects: an in-memory server list, an OkHttp client and a
 * socket client derived from it. The client's resolver retries failed system DNS lookups over DNS
 * over HTTPS, but only for the Steam directory host and steamserver.net hosts.
 */
package steam.android

import `in`.galtano.javasteam.steam.discovery.MemoryServerListProvider

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object SteamNetwork {
    val servers = MemoryServerListProvider()

    // Steam hosts fall back to DNS over HTTPS when the system resolver fails.
    val http = OkHttpClient.Builder()
        .dns(object : Dns {
            override fun lookup(host: String): List<InetAddress> = try {
                Dns.SYSTEM.lookup(host)
            } catch (failure: UnknownHostException) {
                if (host.equals(SteamDirectoryHost, ignoreCase = true).not() && host.endsWith(".steamserver.net", ignoreCase = true).not()) {
                    // Other hosts get the original UnknownHostException.
                    throw failure
                }
                bootstrap.lookup(host)
            }
        })
        .build()

    /**
     * Shares the parent client's resolver, adding a 6 s connect timeout and 15 s keep-alive pings
     * for web socket and HTTP/2 connections.
     */
    val sockets = http.newBuilder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    private const val SteamDirectoryHost = "api.steampowered.com"

    /**
     * Declared after http but read only inside lookup, which runs after the object is initialized.
     * Fixed bootstrap addresses let it reach its endpoint without system DNS, and private
     * addresses are accepted in answers.
     */
    private val bootstrap = DnsOverHttps.Builder()
        .client(OkHttpClient.Builder().callTimeout(6, TimeUnit.SECONDS).build())
        .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
        .resolvePrivateAddresses(true)
        .bootstrapDnsHosts(
            InetAddress.getByAddress(byteArrayOf(1, 1, 1, 1)),
            InetAddress.getByAddress(byteArrayOf(1, 0, 0, 1))
        )
        .build()
}

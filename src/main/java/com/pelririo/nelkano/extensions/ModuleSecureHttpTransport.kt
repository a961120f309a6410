/*
 * Keeps one OkHttpClient. Its DNS step passes resolved addresses through ModulePublicDns, so a
 * host that resolves only to private addresses fails at lookup, before any connection is made.
 * Each GET runs on the IO dispatcher, and the open response is handed to the caller's reader
 * inside use, so the response is closed as soon as the reader returns.
 */
package com.pelririo.nelkano.extensions

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default [ModuleHttpTransport] of the catalogue and its downloads: plain GET requests that
 * follow no redirects (the callers handle them), keep no cookies and connect only to public
 * addresses.
 */
class ModuleSecureHttpTransport : ModuleHttpTransport {
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> =
                Dns.SYSTEM.lookup(hostname).filter { ModulePublicDns.publicAddress(it) || ModuleNetworkPolicy.devHost(hostname) }
                    .ifEmpty { throw java.net.UnknownHostException("module-host-not-public") }
        })
        .build()

    /**
     * header() replaces an earlier value of the same name, so each name in headers is sent once.
     */
    override suspend fun <T> get(url: HttpUrl, headers: Map<String, String>, read: (ModuleHttpResponse) -> T): T =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).get().apply { headers.forEach { (name, value) -> header(name, value) } }.build()
            // The reader runs inside use, so the body stream is only readable until read returns.
            // A result that keeps the stream past that point reads from a closed response.
            client.newCall(request).execute().use { response ->
                val body = checkNotNull(response.body) { "module-http-empty" }
                // Headers with several values are joined by commas. length is -1 when the server
                // sent no Content-Length.
                read(
                    ModuleHttpResponse(
                        status = response.code,
                        headers = response.headers.toMultimap().mapValues { it.value.joinToString(",") },
                        body = body.byteStream(),
                        length = body.contentLength(),
                    ),
                )
            }
        }
}

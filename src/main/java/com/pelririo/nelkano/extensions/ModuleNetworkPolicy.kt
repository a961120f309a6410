package com.pelririo.nelkano.extensions

import java.net.InetAddress
import java.net.URI
import java.util.Locale

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

object ModuleNetworkPolicy {
    /**
     * 32 × 1024 × 1024 = 33,554,432 bytes.
     */
    const val MAX_PACKAGE = 32L * 1024L * 1024L
    const val OFFICIAL_ORIGIN = "https://nelkano.com"

    /**
     * The catalogue's origin. A dev build may point it, as it does its update origin, at a
     * catalogue on this machine (http://127.0.0.1:port); every other URL keeps the rules below.
     */
    @Volatile var origin: String = OFFICIAL_ORIGIN
        private set

    fun useDevOrigin(value: String) {
        val url = value.toHttpUrl()
        require(value == "http://127.0.0.1:${url.port}" && url.port in 1..65_535)
        origin = value
    }

    /** The dev origin's loopback host, which the catalogue transport may connect to. */
    fun devHost(host: String): Boolean = origin != OFFICIAL_ORIGIN && host == "127.0.0.1"

    /** True only for a URL on the dev origin set by [useDevOrigin]. */
    fun devOrigin(url: HttpUrl): Boolean = origin != OFFICIAL_ORIGIN &&
        url.scheme == "http" && url.host == "127.0.0.1" && "http://127.0.0.1:${url.port}" == origin &&
        url.username.isEmpty() && url.password.isEmpty()

    fun https(value: String): HttpUrl {
        require(value.length in 1..8192)
        // A dev-origin URL skips the public checks but must still match the origin exactly and
        // carry no fragment.
        if (origin != OFFICIAL_ORIGIN && value.startsWith("$origin/")) {
            return value.toHttpUrl().also { require(devOrigin(it) && URI(value).rawFragment == null) }
        }
        // Both java.net.URI and OkHttp's parser must accept the URL as plain HTTPS on the default
        // port with no user info.
        val uri = URI(value)
        require(
            uri.scheme == "https" &&
                uri.host != null &&
                uri.rawUserInfo == null &&
                uri.rawFragment == null &&
                uri.port in listOf(-1, 443),
        )
        // Backslashes and control characters, including DEL, are refused outright.
        require(!value.contains('\\') && value.all { it >= ' ' && it != '\u007F' })
        val parsed = value.toHttpUrl()
        require(parsed.isHttps && parsed.port == 443 && parsed.username.isEmpty() && parsed.password.isEmpty())
        val host = parsed.host.lowercase(Locale.ROOT)
        require(
            host != "localhost" &&
                !host.endsWith(".localhost") &&
                !host.endsWith(".local") &&
                !host.endsWith(".internal") &&
                !host.endsWith('.'),
        )
        // Hostnames are not resolved here; only IPv6 literals (containing ':') and dotted-digit
        // IPv4 literals must be public addresses.
        if (host.contains(':') || host.matches(Regex("""[0-9.]+"""))) {
            require(ModulePublicDns.publicAddress(InetAddress.getByName(host)))
        }
        return parsed
    }

    fun official(value: String): HttpUrl {
        val parsed = https(value)
        // When a dev origin is set, loopback URLs under it also pass.
        require(parsed.host == "nelkano.com" || devOrigin(parsed))
        return parsed
    }

    /**
     * Allows credentials only on the modules API path: /api/nelkano/v1/modules, then optionally a
     * dotted id such as ab.cd, /versions, a version such as 1.2.3, and /download.
     */
    fun catalogueCredentialDestination(url: HttpUrl): Boolean =
        (url.isHttps && url.host == "nelkano.com" && url.port == 443 || devOrigin(url)) &&
            url.encodedPath.matches(Regex("""/api/nelkano/v1/modules(?:/[a-z][a-z0-9]*(?:[.][a-z][a-z0-9-]*)+(?:/versions(?:/[0-9]+[.][0-9]+[.][0-9]+(?:/download)?)?)?)?"""))

    fun sessionDownload(value: String, id: String, version: String): HttpUrl {
        val parsed = official(value)
        // Compares the raw string, so a query, different encoding or extra slash fails even when
        // the parsed URL is otherwise correct.
        require(value == "$origin/api/nelkano/v1/modules/$id/versions/$version/download")
        return parsed
    }
}

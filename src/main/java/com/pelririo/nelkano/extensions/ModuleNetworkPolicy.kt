package com.pelririo.nelkano.extensions

import java.net.InetAddress
import java.net.URI
import java.util.Locale

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

object ModuleNetworkPolicy {
    const val MAX_PACKAGE = 32L * 1024L * 1024L

    /**
     * Accepts only https on port 443, without credentials, fragment, control characters or
     * backslashes, and rejects local hostnames.
     */
    fun https(value: String): HttpUrl {
        require(value.length in 1..8192)
        val uri = URI(value)
        require(
            uri.scheme == "https" &&
                uri.host != null &&
                uri.rawUserInfo == null &&
                uri.rawFragment == null &&
                uri.port in listOf(-1, 443),
        )
        // Both the URI parser and OkHttp must agree, so rejects anything they could read
        // differently.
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
        // Literal IP hosts must resolve to a public address; named hosts are not resolved here.
        if (host.contains(':') || host.matches(Regex("""[0-9.]+"""))) {
            require(ModulePublicDns.publicAddress(InetAddress.getByName(host)))
        }
        return parsed
    }

    fun official(value: String): HttpUrl {
        val parsed = https(value)
        require(parsed.host == "nelkano.com")
        return parsed
    }

    /**
     * Only catalogue paths on the official host may receive credentials.
     */
    fun catalogueCredentialDestination(url: HttpUrl): Boolean =
        url.isHttps &&
            url.host == "nelkano.com" &&
            url.port == 443 &&
            url.encodedPath.matches(Regex("""/api/nelkano/v1/modules(?:/[a-z][a-z0-9]*(?:[.][a-z][a-z0-9-]*)+(?:/versions(?:/[0-9]+[.][0-9]+[.][0-9]+(?:/download)?)?)?)?"""))

    fun sessionDownload(value: String, id: String, version: String): HttpUrl {
        val parsed = official(value)
        // Exact string match, so no extra query, encoding or casing differences are allowed.
        require(value == "https://nelkano.com/api/nelkano/v1/modules/$id/versions/$version/download")
        return parsed
    }
}

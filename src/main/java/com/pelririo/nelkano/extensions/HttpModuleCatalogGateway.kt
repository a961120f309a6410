/*
 * Fetches a module catalogue over HTTP and turns its JSON replies into CatalogModule and
 * CatalogModuleRelease values, paged lists and thumbnail bytes, rejecting any reply that breaks a
 * strict shape check. Each public catalogue call runs inside safe, builds a filtered URL, and
 * calls json, which sends credentials from the account, revalidates anonymous replies against an
 * ETag cache, and records throttling in blockedUntil. The module and release parsers then check
 * every field against the expected base URLs, platform, SDK set and patterns. The session revision
 * read at the start of a request must stay the same until its document is returned; otherwise the
 * request fails. The cache, cacheRevision and blockedUntil are shared mutable state, guarded by
 * synchronized(cache) and synchronized(this).
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.CatalogModule
import com.pelririo.nelkano.application.CatalogModuleRelease
import com.pelririo.nelkano.application.ModuleCatalogAccount
import com.pelririo.nelkano.application.ModuleCatalogCredentials
import com.pelririo.nelkano.application.ModuleCatalogException
import com.pelririo.nelkano.application.ModuleCatalogGateway
import com.pelririo.nelkano.application.ModuleCatalogPage
import com.pelririo.nelkano.application.ModuleCatalogQuery

import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

import org.json.JSONObject
import org.json.JSONTokener

/**
 * now supplies epoch milliseconds for throttle deadlines; a null account means every request is
 * anonymous, with revision 0 and no bearer token.
 */
class HttpModuleCatalogGateway(
    override val platform: String,
    private val transport: ModuleHttpTransport,
    private val now: () -> Long,
    private val account: ModuleCatalogAccount?,
) : ModuleCatalogGateway {
    /**
     * Any platform other than these two makes construction throw IllegalArgumentException.
     */
    init { require(platform in setOf("android", "jvm-desktop")) }

    constructor(platform: String, account: ModuleCatalogAccount? = null) :
        this(platform, ModuleSecureHttpTransport(), System::currentTimeMillis, account)

    constructor(platform: String, transport: ModuleHttpTransport) :
        this(platform, transport, System::currentTimeMillis, null)

    constructor(platform: String, transport: ModuleHttpTransport, now: () -> Long) :
        this(platform, transport, now, null)

    constructor(platform: String, transport: ModuleHttpTransport, account: ModuleCatalogAccount) :
        this(platform, transport, System::currentTimeMillis, account)

    /**
     * Epoch milliseconds before which catalogue requests and thumbnails are refused; 0 means not
     * blocked.
     */
    private var blockedUntil = 0L

    /**
     * Without an account this flow stays at 0, matching the fallback credentials in json, so
     * revision checks always pass.
     */
    override val sessionRevision: StateFlow<Long> = account?.catalogRevision ?: MutableStateFlow(0L)

    private data class Cached(val etag: String, val bytes: ByteArray)

    /**
     * revision is the session revision the reply was fetched under; authenticated records whether
     * a bearer token was sent and gates tester modules and session downloads.
     */
    private data class Document(
        val data: JSONObject,
        val revision: Long,
        val authenticated: Boolean,
    )

    /**
     * Raised inside the transport callback on 401 so that json's retry loop can refresh
     * credentials.
     */
    private class Unauthorized : Exception()

    /**
     * Access-ordered map keyed by full URL string; once a 33rd entry is added, the least recently
     * used one is evicted.
     */
    private val cache: LinkedHashMap<String, Cached> = object : LinkedHashMap<String, Cached>(32, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cached>?): Boolean = size > 32
    }
    /**
     * Revision the cached entries belong to; json empties the cache whenever the credentials carry
     * a different revision.
     */
    private var cacheRevision = sessionRevision.value

    override fun clearSessionCache() {
        synchronized(cache) { cache.clear() }
        // Also lifts any throttle, so the next request is sent at once.
        synchronized(this) { blockedUntil = 0L }
    }

    /**
     * Only asks the account to load credentials; the result is discarded, and without an account
     * nothing happens.
     */
    override suspend fun refreshSession() { account?.catalogCredentials() }

    /**
     * Requires at least one dot segment: "abc.my-mod" matches, "abc" does not.
     */
    private val idPattern = Regex("[a-z][a-z0-9]*([.][a-z][a-z0-9-]*)+")
    private val versionPattern = Regex("[0-9]+[.][0-9]+[.][0-9]+")
    private val hashes = Regex("[0-9a-f]{64}")
    /**
     * Sorted and joined, these form the sdk filter "0.1.0,0.2.0"; release sdk_version must be one
     * of them.
     */
    private val sdks = setOf("0.1.0", "0.2.0")
    private val systems = setOf(
        "chip8", "gb", "gbc", "gba", "nes", "snes", "sms", "gg", "md",
        "ngp", "nds", "3ds", "ps1", "psp", "gamecube", "switch", "rpgmaker",
    )
    // Read at each request: a dev build may point the catalogue at this machine after start (useDevOrigin).
    private val base get() = "${ModuleNetworkPolicy.origin}/api/nelkano/v1/modules"

    override suspend fun modules(query: ModuleCatalogQuery, nextUrl: String?): ModuleCatalogPage<CatalogModule> = safe {
        // The trimmed search is limited to 200 code points, so surrogate pairs count once.
        require(query.search.trim().codePointCount(0, query.search.trim().length) <= 200)
        require(query.system == null || query.system in systems)
        // Next-page URLs are later checked against exactly these keys plus offset.
        val filters = linkedMapOf("platform" to platform, "sdk" to sdks.sorted().joinToString(","), "limit" to "12")
        query.search.trim().takeIf(String::isNotEmpty)?.let { filters["q"] = it }
        query.system?.let { filters["system"] = it }
        val url = pageUrl(base, filters, nextUrl)
        val d = json(url)
        val data = d.data
        ModuleCatalogPage(
            data.array("items", 20).map { (it as? JSONObject ?: error("invalid")).module(d) },
            pagination(data, url, base, filters),
        )
    }

    /**
     * Fetches one module and fails unless the reply describes the requested id.
     */
    override suspend fun module(id: String): CatalogModule = safe {
        validId(id)
        val url = filtered("$base/$id")
        val d = json(url)
        val module = d.data.getJSONObject("module").module(d)
        require(module.id == id)
        module
    }

    override suspend fun releases(id: String, nextUrl: String?): ModuleCatalogPage<CatalogModuleRelease> = safe {
        validId(id)
        val path = "$base/$id/versions"
        val filters = linkedMapOf("platform" to platform, "sdk" to sdks.sorted().joinToString(","), "limit" to "12")
        val url = pageUrl(path, filters, nextUrl)
        val d = json(url)
        val data = d.data
        require(data.string("module_id", 128) == id)
        // A second request fetches the parent module; its author fingerprint is stamped on every
        // release in the page.
        val parentFingerprint = module(id).authorFingerprint
        // The versions reply and the module lookup must both come from the current session
        // revision.
        require(sessionRevision.value == d.revision)
        ModuleCatalogPage(
            data.array("items", 20).map { (it as? JSONObject ?: error("invalid")).release(id, parentFingerprint, d) },
            pagination(data, url, path, filters),
        )
    }

    override suspend fun release(id: String, version: String): CatalogModuleRelease = safe {
        validId(id)
        require(versionPattern.matches(version))
        val url = filtered("$base/$id/versions/$version")
        // A 410 reply is accepted here and parsed as an ok=false document.
        val d = json(url, allowGone = true)
        val data = d.data
        require(data.string("module_id", 128) == id)
        // The fingerprint comes from this reply's own signing block, not from a module lookup.
        val fingerprint = data.getJSONObject("signing").signing()
        val release = data.getJSONObject("release").release(id, fingerprint, d)
        require(release.version == version)
        // An ok=false (410) reply must describe an unavailable release with no download URL.
        require(data.getBoolean("ok") || (!release.available && release.downloadUrl == null))
        release
    }

    /**
     * Returns null on throttle, on any non-200 reply and on any failure; only cancellation
     * propagates.
     */
    override suspend fun thumbnail(url: String): ByteArray? = try {
        if (synchronized(this) { blockedUntil > now() }) {
            null
        } else {
            transport.get(imageUrl(url), mapOf("Accept" to "image/png,image/jpeg,image/webp")) { response ->
                if (response.status == 429 || response.status == 503) {
                    // Records the wait in blockedUntil; the returned exception is discarded.
                    throttle(response)
                    return@get null
                }
                if (response.status != 200) return@get null
                // Parameters and case are dropped: "Image/PNG; q=1" becomes "image/png".
                val type = response.header("Content-Type")?.substringBefore(';')?.lowercase(Locale.ROOT)
                require(type in setOf("image/png", "image/jpeg", "image/webp"))
                val bytes = moduleReadBounded(response, 524_288)
                // Twelve bytes are needed because the WebP check reads bytes 8 to 11.
                require(bytes.size >= 12)
                // The body must start with a PNG, JPEG or WebP signature.
                require(
                    bytes.take(8) == listOf(137, 80, 78, 71, 13, 10, 26, 10).map { it.toByte() } ||
                        (bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()) ||
                        (String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP"),
                )
                bytes
            }
        }
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
        throw exception
    } catch (_: Exception) {
        null
    }

    private fun validId(id: String) { require(id.length <= 128 && idPattern.matches(id)) }

    /**
     * Single-resource URLs carry only the platform and sdk filters, with no limit or offset.
     */
    private fun filtered(path: String): HttpUrl = path.toHttpUrl().newBuilder()
        .addQueryParameter("platform", platform)
        .addQueryParameter("sdk", sdks.sorted().joinToString(","))
        .build()

    /**
     * With no next URL, the first page is built from filters. Otherwise the URL must pass the
     * official-origin check, have the same raw and encoded path, and carry exactly the filter keys
     * plus offset, each once with the expected value. For example,
     * platform=android&sdk=0.1.0,0.2.0&limit=12&offset=12 passes, while an added or repeated
     * parameter fails.
     */
    private fun pageUrl(path: String, filters: Map<String, String>, next: String?): HttpUrl {
        if (next == null) return path.toHttpUrl().newBuilder().apply {
            for ((key, value) in filters) addQueryParameter(key, value)
        }.build()
        val url = ModuleNetworkPolicy.official(next)
        require(URI(next).rawPath == URI(path).rawPath && url.encodedPath == path.toHttpUrl().encodedPath)
        require(url.queryParameterNames == filters.keys + "offset")
        (filters + ("offset" to url.queryParameter("offset").orEmpty())).forEach { (key, value) ->
            require(url.queryParameterValues(key) == listOf(value))
        }
        // Validates the offset's format and range; the value itself is not needed here.
        url.queryParameter("offset").offset()
        return url
    }

    /**
     * When has_more is false, both next fields must be null. Otherwise next_url is re-validated by
     * pageUrl, and its offset must equal next_offset and be larger than the current offset (0 when
     * absent). From offset 12, a next offset of 24 passes and 12 fails, so paging cannot loop.
     */
    private fun pagination(data: JSONObject, current: HttpUrl, path: String, filters: Map<String, String>): String? {
        val page = data.getJSONObject("pagination")
        require(page.integer("limit") == 12L)
        if (!page.getBoolean("has_more")) {
            require(page.isNull("next_url") && page.isNull("next_offset"))
            return null
        }
        val next = page.string("next_url", 8192)
        val nextOffset = pageUrl(path, filters, next).queryParameter("offset").offset()
        require(nextOffset == page.integer("next_offset") && nextOffset > (current.queryParameter("offset") ?: "0").offset())
        return next
    }

    private fun String?.offset(): Long {
        // Plain decimal without leading zeros: "007" fails, and "1000001" passes the pattern but
        // fails the range check.
        require(this != null && Regex("0|[1-9][0-9]{0,6}").matches(this))
        return toLong().also { require(it in 0..1_000_000L) }
    }

    private fun imageUrl(value: String): HttpUrl {
        val url = ModuleNetworkPolicy.official(value)
        val raw = URI(value).rawPath
        // Percent-encoded dot, slash or backslash is rejected in any letter case, so encoded
        // traversal cannot slip past the prefix check.
        require(raw.startsWith("/sites/default/files/") && !Regex("(?i)%2e|%2f|%5c").containsMatchIn(raw))
        require(url.pathSegments.none { it == "." || it == ".." })
        return url
    }

    /**
     * An absent or null key gives null; otherwise the check chosen by kind runs, and the original
     * string is returned, not the parsed URL.
     */
    private fun JSONObject.optionalUrl(key: String, kind: String): String? {
        if (!has(key) || isNull(key)) return null
        val value = string(key, 8192)
        return when (kind) {
            "image" -> imageUrl(value).let { value }
            "web" -> {
                val url = ModuleNetworkPolicy.official(value)
                val raw = URI(value).rawPath
                // Web links must point at /modulos/ followed only by digits and carry no query.
                require(Regex("/modulos/[0-9]+").matches(raw) && url.query == null)
                value
            }
            else -> ModuleNetworkPolicy.https(value).let { value }
        }
    }

    private fun JSONObject.signing(): String {
        require(string("algorithm", 16) == "Ed25519")
        // The fingerprint must be exactly 64 lowercase hex digits.
        return string("author_fingerprint_sha256", 64).also { require(hashes.matches(it)) }
    }

    /**
     * Parses one module entry and checks it against the document it came from.
     */
    private fun JSONObject.module(document: Document): CatalogModule {
        val id = string("id", 128).also(::validId)
        val authorFingerprint = getJSONObject("signing").signing()
        val available = getBoolean("available")
        val platforms = strings("platforms", 2).onEach { require(it in setOf("android", "jvm-desktop")) }
        val modulesystems = strings("systems", systems.size).onEach { require(it in systems) }
        // A missing access field counts as public.
        val access = if (has("access")) string("access", 16) else "public"
        require(access in setOf("public", "tester"))
        // Tester modules are accepted only in replies fetched with a bearer token, and their
        // latest release must need a session download.
        require(access != "tester" || document.authenticated)
        val release = if (isNull("latest_release")) null else getJSONObject("latest_release").release(id, authorFingerprint, document)
        require(access != "tester" || release == null || release.downloadAuth == "session")
        // A null latest release forces available to be false.
        require(available == (release?.available == true))
        // Self links must equal the URLs this gateway builds, so a reply cannot redirect later
        // calls elsewhere.
        require(string("api_url", 8192) == "$base/$id" && string("versions_url", 8192) == "$base/$id/versions")
        val image = if (isNull("image")) null else getJSONObject("image")
        return CatalogModule(
            id = id,
            name = string("name", 256),
            summary = string("description", 16000),
            authorName = getJSONObject("author").string("name", 256),
            authorFingerprint = authorFingerprint,
            available = available,
            platforms = platforms,
            systems = modulesystems,
            latestRelease = release,
            imageUrl = image?.optionalUrl("url", "image"),
            imageThumbnailUrl = image?.optionalUrl("thumbnail_url", "image"),
            webUrl = optionalUrl("web_url", "web"),
            sourceUrl = if (access == "tester") null else optionalUrl("source_url", "external"),
            access = access,
        )
    }

    private fun JSONObject.release(id: String, authorFingerprint: String, document: Document): CatalogModuleRelease {
        val version = string("version", 32)
        require(versionPattern.matches(version))
        val sdkVersion = string("sdk_version", 32).also { require(it in sdks) }
        val platforms = strings("platforms", 2).also { list ->
            require(platform in list && list.all { it in setOf("android", "jvm-desktop") })
        }
        val capabilities = strings("capabilities", 128).also { list ->
            list.forEach { require(it.length in 1..128 && Regex("[a-z][a-z0-9.-]*").matches(it)) }
        }
        val available = getBoolean("available")
        val downloadUrl = if (isNull("download_url")) null else string("download_url", 8192).also { ModuleNetworkPolicy.https(it) }
        val downloadAuth = if (has("download_auth")) string("download_auth", 16) else "none"
        require(downloadAuth in setOf("none", "session"))
        // Session downloads need an authenticated document, and the URL must pass
        // ModuleNetworkPolicy.sessionDownload for this id and version.
        if (downloadAuth == "session") {
            require(document.authenticated)
            downloadUrl?.let { ModuleNetworkPolicy.sessionDownload(it, id, version) }
        }
        // A release is available exactly when it has a download URL.
        require(available == (downloadUrl != null))
        return CatalogModuleRelease(
            moduleId = id,
            version = version,
            sdkVersion = sdkVersion,
            platforms = platforms,
            capabilities = capabilities,
            authorFingerprint = authorFingerprint,
            available = available,
            downloadUrl = downloadUrl,
            sizeBytes = integer("size_bytes").also { require(it in 1..33_554_432) },
            sha256 = string("sha256", 64).also { require(hashes.matches(it)) },
            apiUrl = string("api_url", 8192).also { require(it == "$base/$id/versions/$version") },
            notes = if (has("notes")) string("notes", 8000) else "",
            downloadAuth = downloadAuth,
            sessionRevision = if (downloadAuth == "session") document.revision else null,
        )
    }

    private fun JSONObject.string(key: String, maximum: Int): String {
        // The value must already be a JSON string; numbers or booleans are not converted. Length
        // counts UTF-16 units, and NUL characters are rejected.
        val value = get(key) as? String ?: error("invalid")
        require(value.length <= maximum && '\u0000' !in value)
        return value
    }

    private fun JSONObject.integer(key: String): Long {
        val value = get(key) as? Number ?: error("invalid")
        // Only Int or Long values pass; any other Number fails.
        require(value is Int || value is Long)
        return value.toLong()
    }

    private fun JSONObject.array(key: String, maximum: Int): List<Any?> {
        // getJSONArray throws if the key is missing or not an array; the length cap applies before
        // elements are copied.
        val array = getJSONArray(key)
        require(array.length() <= maximum)
        return List(array.length(), array::get)
    }

    private fun JSONObject.strings(key: String, maximum: Int): List<String> = array(key, maximum).map { it as? String ?: error("invalid") }.also {
        // Duplicate entries are rejected.
        require(it.distinct().size == it.size)
    }

    private suspend fun json(url: HttpUrl, allowGone: Boolean = false): Document {
        require(ModuleNetworkPolicy.catalogueCredentialDestination(url))
        val entryRevision = sessionRevision.value
        // At most two attempts; the second happens only after a 401 with a bearer token led to a
        // forced credential refresh.
        repeat(2) { attempt ->
            val credentials = account?.catalogCredentials() ?: ModuleCatalogCredentials(0L, null)
            // A retry must still use the revision seen on entry, so a refresh that switches
            // accounts fails instead of mixing sessions.
            if (sessionRevision.value != credentials.revision || attempt > 0 && credentials.revision != entryRevision) {
                throw ModuleCatalogException("La sesión ha cambiado. Vuelve a abrir el catálogo.")
            }
            val revision = credentials.revision
            synchronized(cache) {
                if (cacheRevision != revision) {
                    cache.clear()
                    cacheRevision = revision
                }
            }
            // Remaining milliseconds are rounded up to whole seconds: 1,500 ms left gives (1500 +
            // 999) / 1000 = 2.
            val wait = synchronized(this) { ((blockedUntil - now() + 999) / 1_000).coerceAtLeast(0L) }
            if (wait > 0) throw ModuleCatalogException("Espera antes de volver a consultar el catálogo.", wait)
            // Only anonymous requests read the cache, so account-specific replies are never
            // reused.
            val previous = if (credentials.bearer == null) {
                synchronized(cache) { cache[url.toString()] }
            } else null
            val headers = mutableMapOf("Accept" to "application/json")
            credentials.bearer?.let { headers["Authorization"] = "Bearer $it" }
            previous?.let { headers["If-None-Match"] = it.etag }
            try {
                return transport.get(url, headers) { response ->
                    if (sessionRevision.value != revision) {
                        throw ModuleCatalogException("La sesión ha cambiado. Vuelve a abrir el catálogo.")
                    }
                    if (response.status == 401) throw Unauthorized()
                    // throttle returns the exception, so it is thrown here.
                    if (response.status == 429 || response.status == 503) throw throttle(response)
                    if (response.status == 304) {
                        // A 304 is only valid when this request sent an ETag from the cache.
                        require(previous != null)
                        return@get Document(parse(previous.bytes, ok = true), revision, false)
                    }
                    // 410 is only accepted when the caller allows a withdrawn download.
                    if (response.status !in setOf(200, 410) || (!allowGone && response.status == 410)) {
                        throw ModuleCatalogException(
                            when (response.status) {
                                403 -> "Tu cuenta no tiene acceso a este módulo. Actualiza el catálogo."
                                404 -> "El módulo o la versión no están disponibles para tu cuenta."
                                400 -> "La consulta del catálogo no es válida."
                                else -> "No se pudo consultar el catálogo. Inténtalo de nuevo."
                            },
                            statusCode = response.status,
                        )
                    }
                    require(response.header("Content-Type")?.substringBefore(';')?.trim()?.equals("application/json", ignoreCase = true) == true)
                    val bytes = moduleReadBounded(response, 262_144)
                    // A 200 reply must carry ok=true and a 410 reply ok=false.
                    val data = parse(bytes, ok = response.status == 200)
                    if (sessionRevision.value != revision) {
                        throw ModuleCatalogException("La sesión ha cambiado. Vuelve a abrir el catálogo.")
                    }
                    // Withdrawn-download replies are never cached and must carry the
                    // download_unavailable code.
                    if (response.status == 410) {
                        require(data.string("code", 64) == "download_unavailable")
                        return@get Document(data, revision, credentials.bearer != null)
                    }
                    // Only printable ASCII ETags are kept for revalidation.
                    val etag = response.header("ETag")?.takeIf { it.length in 1..1024 && it.all { c -> c.code in 32..126 } }
                    synchronized(cache) {
                        // Stored only for anonymous replies with a usable ETag and no no-store
                        // directive; otherwise any stale entry for this URL is removed.
                        if (credentials.bearer == null && etag != null && response.header("Cache-Control")?.contains("no-store", ignoreCase = true) != true) {
                            cache[url.toString()] = Cached(etag, bytes)
                        } else cache.remove(url.toString())
                    }
                    Document(data, revision, credentials.bearer != null)
                }
            } catch (_: Unauthorized) {
                // A rejected token also drops cached bodies and resets the throttle.
                clearSessionCache()
                if (attempt == 0 && credentials.bearer != null && account != null) {
                    // Forces fresh credentials, then the loop retries once with them.
                    account.catalogCredentials(true)
                } else throw ModuleCatalogException(
                    "La sesión ha caducado. Inicia sesión de nuevo para ver los módulos de tu cuenta.",
                    statusCode = 401,
                )
            }
        }
        throw ModuleCatalogException("La sesión ha caducado. Inicia sesión de nuevo.", statusCode = 401)
    }

    private fun parse(bytes: ByteArray, ok: Boolean): JSONObject {
        // Strict UTF-8 decoding: malformed or unmappable bytes throw instead of being replaced.
        val text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
        var escaped = false
        var quoted = false
        var depth = 0
        // Reject documents nested deeper than 32 levels before handing them to the parser.
        text.forEach { c ->
            when {
                // The character after a backslash inside a string is skipped, so an escaped quote
                // does not end the string.
                quoted && escaped -> escaped = false
                quoted && c == '\\' -> escaped = true
                c == '"' -> quoted = !quoted
                quoted -> Unit
                c == '{' || c == '[' -> require(++depth <= 32)
                // Depth below zero means an unbalanced closing bracket.
                c == '}' || c == ']' -> require(--depth >= 0)
            }
        }
        val tokener = JSONTokener(text)
        val value = JSONObject(tokener)
        // nextClean returns 0 only at the end of input, so trailing content after the object is
        // rejected.
        require(tokener.nextClean() == 0.toChar())
        // The envelope must have api_version 1 and a boolean ok equal to what the status implies.
        require(value.integer("api_version") == 1L && value.get("ok") is Boolean && value.getBoolean("ok") == ok)
        return value
    }

    private fun throttle(response: ModuleHttpResponse): ModuleCatalogException {
        val delay = moduleRetryAfterSeconds(response.header("Retry-After"), now())
        // max only ever extends the block: with 10 s left, a new 3 s delay leaves the deadline
        // unchanged.
        synchronized(this) { blockedUntil = max(blockedUntil, now() + delay * 1_000) }
        return ModuleCatalogException(
            if (response.status == 429) "Demasiadas consultas. Inténtalo más tarde." else "El catálogo no está disponible. Inténtalo más tarde.",
            retryAfterSeconds = delay,
            statusCode = response.status,
        )
    }

    /**
     * Cancellation and catalogue exceptions pass through. Any other failure, such as a failed
     * require or a JSON or I/O error, clears the cache so the next request carries no
     * If-None-Match, and is reported as a generic read error.
     */
    private suspend fun <T> safe(operation: suspend () -> T): T = try {
        operation()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: ModuleCatalogException) {
        throw exception
    } catch (_: Exception) {
        synchronized(cache) { cache.clear() }
        throw ModuleCatalogException("No se pudieron leer los datos del catálogo. Inténtalo de nuevo.")
    }
}

/*
 * Checks a remote update service for a newer build of the installed app, downloads it, and keeps
 * only the verified artifact in a local directory. The companion parses and validates the release
 * JSON, checks that URLs share the configured origin, and re-hashes files on disk. latest()
 * deletes stale artifacts, fetches the release description and passes it to parse. download()
 * streams the artifact into a .part file while counting and hashing it, then moves it into place.
 * verifiedArtifact() lets callers check a stored path again before using it.
 */
package com.pelririo.nelkano.application

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Los releases se seleccionan solo desde el origen configurado; la descarga verifica tamaño y SHA-256 antes de aparecer como artefacto local.
class HttpAppUpdates(
    val installed: AppInstallation,
    private val directory: File,
    private val origin: String = "https://updates.example",
    private val allowLoopbackHttp: Boolean = false,
    private val open: (URI) -> HttpURLConnection = { uri -> uri.toURL().openConnection() as HttpURLConnection }
) {
    companion object {
        /**
         * Returns null when the service reports no release, or when the offered build is not newer
         * than the installed one. Any other malformed or mismatched field throws, through either
         * require or JSONObject.
         */
        fun parse(
            text: String,
            installed: AppInstallation,
            origin: String = "https://updates.example",
            allowLoopbackHttp: Boolean = false
        ): AppRelease? {
            val body = JSONObject(text)
            require(body.getInt("api_version") == 1 && body.getBoolean("ok"))
            require(body.has("latest"))
            // The key must exist (checked above), but a JSON null value means the service has no
            // release to offer.
            if (body.isNull("latest")) return null
            val release = body.getJSONObject("latest")
            val releaseInstallation = AppInstallation(
                appId = release.getString("app_id"),
                platform = release.getString("platform"),
                version = release.getString("version"),
                build = release.getLong("version_code")
            )
            require(
                releaseInstallation.appId == installed.appId && releaseInstallation.platform == installed.platform
            )
            // The version must look like major.minor.patch with an optional dotted or dashed
            // suffix, for example 2.4.1-beta.3. The build code must be positive.
            require(
                releaseInstallation.version.matches(Regex("""\d+\.\d+\.\d+(?:-[0-9A-Za-z]+(?:[.-][0-9A-Za-z]+)*)?"""))
                    && releaseInstallation.build > 0
            )
            // Equal builds also return null, so reinstalling the same build is never offered.
            if (releaseInstallation.build <= installed.build) return null
            // A relative download_url such as /files/a.apk resolves against the origin. The origin
            // check below still rejects absolute URLs that point at another host.
            val url = URI(origin).resolve(release.getString("download_url"))
            require(sameUpdateOrigin(url, URI(origin), allowLoopbackHttp))
            val sha256 = release.getString("sha256")
            val bytes = release.getLong("bytes")
            val format = release.getString("format")
            // The size is capped at 2,147,483,648 bytes. The hash must be lowercase hex so it can
            // be compared directly with hex() output.
            require(sha256.matches(Regex("[a-f0-9]{64}")) && bytes in 1..2_147_483_648)
            // Each supported platform accepts exactly one package format. An unknown platform
            // throws instead of returning null.
            val expectedFormat = when (installed.platform) {
                "android-arm64" -> "apk"
                "windows-x86_64" -> "msi"
                "linux-x86_64" -> "zip"
                "sdk-studio-windows-x86_64" -> "zip"
                else -> error("Plataforma no compatible")
            }
            require(format == expectedFormat)
            // Notes are optional and truncated to 8,000 characters.
            return AppRelease(
                installation = releaseInstallation,
                url = url.toString(),
                sha256 = sha256,
                bytes = bytes,
                format = format,
                notes = release.optString("notes").take(8_000)
            )
        }

        private fun sameUpdateOrigin(uri: URI, base: URI, allowLoopbackHttp: Boolean): Boolean {
            val loopback = allowLoopbackHttp &&
                uri.scheme == "http" &&
                uri.host == "127.0.0.1" &&
                uri.port in 1..65_535
            return (uri.scheme == "https" || loopback) &&
                uri.scheme == base.scheme &&
                uri.host != null &&
                uri.host == base.host &&
                uri.port == base.port &&
                uri.userInfo == null &&
                uri.fragment == null
        }

        /**
         * The cheap length check runs first, so a file with the wrong size is never hashed.
         */
        fun valid(file: File, release: AppRelease): Boolean {
            if (file.length() != release.bytes) return false
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().hex() == release.sha256
        }

        /**
         * Produces lowercase two-digit hex per byte, matching the format that parse enforces for
         * sha256.
         */
        private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    // Every request goes through the origin check first. Redirects are disabled, so a 3xx response
    // cannot send the request to another host. It yields a non-200 code instead, which the callers
    // reject.
    private fun connection(url: String): HttpURLConnection {
        val uri = URI(url)
        require(sameUpdateOrigin(uri, URI(origin), allowLoopbackHttp)) { "Destino de actualización inválido" }
        val connection = open(uri)
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json, application/octet-stream")
        connection.setRequestProperty("Cache-Control", "no-cache")
        return connection
    }

    suspend fun latest(): AppRelease? = withContext(Dispatchers.IO) {
        // Removes finished and partial artifacts whose build number is at or below the installed
        // build. Filenames that do not match the pattern are left alone.
        directory.listFiles()
            ?.filter { it.isFile && Regex("""([0-9]+)-[a-f0-9]{64}\.(apk|msi|zip)(\.part)?""").matchEntire(it.name)?.groupValues?.get(1)?.toLongOrNull()?.let { build -> build <= installed.build } == true }
            ?.forEach { it.delete() }
        val connection = connection("$origin/api/nelkano/v1/app/releases/${installed.platform}")
        try {
            check(connection.responseCode == 200) { "No se pudo consultar la web" }
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Bodies larger than 128 KiB throw before they are buffered.
                    require(output.size() + read <= 128 * 1024)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }.toString(Charsets.UTF_8)
            // Any exception from parse propagates, and the finally block still disconnects.
            parse(body, installed, origin, allowLoopbackHttp)
        } finally {
            connection.disconnect()
        }
    }

    suspend fun download(release: AppRelease, progress: (Long) -> Unit): String = withContext(Dispatchers.IO) {
        // The release is validated again against this installation, so a release object from
        // elsewhere cannot bypass the checks in parse.
        require(release.installation.appId == installed.appId && release.installation.platform == installed.platform && release.installation.build > installed.build)
        require(release.bytes in 1..2_147_483_648 && release.sha256.matches(Regex("[a-f0-9]{64}")))
        require(release.format in setOf("apk", "msi", "zip")); directory.mkdirs(); check(directory.isDirectory)
        // The name combines the build and the hash, so an identical release always maps to the
        // same file. A valid existing copy is returned at once, with progress reported as
        // complete.
        val destination = File(directory, "${release.installation.build}-${release.sha256}.${release.format}")
        if (destination.isFile && valid(destination, release)) { progress(release.bytes); return@withContext destination.absolutePath }
        // Any leftover partial file is deleted, so writing always starts from empty.
        val temporary = File(directory, "${destination.name}.part"); temporary.delete()
        val connection = connection(release.url)
        // In the finally block the .part file is deleted. After a successful move nothing is left
        // at that path, so only failed or cancelled downloads lose data.
        try {
            check(connection.responseCode == 200)
            val contentLength = connection.getHeaderField("Content-Length")?.toLongOrNull()
            // A missing Content-Length is tolerated. A declared length that differs from the
            // release size is rejected before any data is read.
            require(contentLength == null || contentLength == release.bytes)
            val digest = MessageDigest.getInstance("SHA-256")
            val written = connection.inputStream.use { input -> FileOutputStream(temporary).use { output ->
                val buffer = ByteArray(64 * 1024); var sum = 0L
                // Each chunk checks for coroutine cancellation and rejects data beyond the
                // declared size. The progress callback receives the running total, for example
                // 65536 after the first full buffer.
                while (true) { currentCoroutineContext().ensureActive(); val read = input.read(buffer); if (read < 0) break; sum += read; require(sum <= release.bytes); digest.update(buffer, 0, read); output.write(buffer, 0, read); progress(sum) }
                sum
            } }
            require(written == release.bytes && digest.digest().hex() == release.sha256) { "La descarga no coincide con la publicación" }
            // Some filesystems do not support atomic moves, so the move falls back to an ordinary
            // replacing move.
            try { Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) } catch (_: AtomicMoveNotSupportedException) { Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING) }
            // Deletes every other artifact or partial file, whether older or newer, so only the
            // new one remains.
            directory.listFiles()?.filter { it != destination && it.isFile && it.name.matches(Regex("""[0-9]+-[a-f0-9]{64}\.(apk|msi|zip)(\.part)?""")) }?.forEach { it.delete() }
            destination.absolutePath
        } finally { connection.disconnect(); temporary.delete() }
    }

    // Resolving to the canonical file ensures the path lies directly in the update directory, not
    // reached through .. or links. The file is then re-checked for size and hash.
    fun verifiedArtifact(path: String, release: AppRelease): File {
        val file = File(path).canonicalFile
        require(file.parentFile == directory.canonicalFile && file.isFile && valid(file, release))
        return file
    }
}

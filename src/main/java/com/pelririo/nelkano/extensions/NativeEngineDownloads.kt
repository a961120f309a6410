/*
 * Downloads a native library archive over HTTPS, verifies it, and caches its single library file
 * in a directory named by the library's hash. prepare runs the flow in order: validate the
 * descriptor, stream the archive to a temp file under a size cap, check the archive hash unless
 * repacking is allowed, extract the one entry to a staging file, verify its size and hash, make it
 * read-only and rename it into place. isCached is checked before downloading, again before
 * committing and once at the end, so a valid earlier copy is reused. The companion's parse and
 * validate turn JSON into a download record and enforce its limits.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.NativeEngineDescriptor
import com.pelririo.nelkano.domain.NativeEngineDownload
import com.pelririo.nelkano.domain.ResourceRef
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * root is the cache root. open turns a URL into an input stream, defaulting to https, and prepare
 * closes every stream it gets from it.
 */
internal class NativeEngineDownloads(
    private val root: File,
    private val open: (String) -> java.io.InputStream = Companion::https,
) {
    /**
     * Returns engine unchanged when it has no download; otherwise returns a copy whose resource is
     * the cached file's absolute path.
     */
    suspend fun prepare(engine: NativeEngineDescriptor): NativeEngineDescriptor = withContext(Dispatchers.IO) {
        val download = engine.artifact.download ?: return@withContext engine
        validate(download)
        // The copy loops below run blocking reads, so they call ensureActive on this context to
        // stop once the coroutine is cancelled.
        val context = coroutineContext
        // root is canonical so the parentFile comparison below works when the configured root is
        // relative or linked.
        val root = root.canonicalFile.apply { mkdirs() }
        val identity = File(root, download.librarySha256)
        // The cache directory must sit directly under the root and must not be reached through a link.
        require(identity.canonicalFile == identity.absoluteFile &&
            identity.parentFile == root) { "native-download-path" }
        val target = File(identity, download.file)
        if (!target.isCached(download)) {
            // With size 10 MiB and maxRepackedSize 12 MiB, up to 12 MiB of archive is accepted;
            // validate ensures the cap is never below size.
            val maximum = download.maxRepackedSize ?: download.size
            identity.mkdirs()
            val archive = File.createTempFile("download-", ".part", root)
            // Staging sits in the same directory as target, so the final renameTo stays inside one
            // directory.
            val staged = File.createTempFile("library-", ".part", identity)
            try {
                open(download.url).use { input ->
                    archive.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        var read = 0L
                        while (true) {
                            context.ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            read += count
                            // The check precedes the write, so no more than maximum bytes ever
                            // reach disk.
                            require(read <= maximum) { "native-download-size" }
                            output.write(buffer, 0, count)
                        }
                    }
                }
                // A repacked archive cannot be checked against the published archive hash.
                if (download.maxRepackedSize == null &&
                    (archive.length() != download.size || NativePackageFormat2.hash(archive) != download.sha256)) {
                    throw IllegalArgumentException("native-download-integrity")
                }
                ZipFile(archive).use { zip ->
                    val entries = zip.entries()
                    // The archive must hold exactly one entry: a file named download.file.
                    require(entries.hasMoreElements()) { "native-download-archive" }
                    val entry = entries.nextElement()
                    require(!entries.hasMoreElements() && entry.name == download.file && !entry.isDirectory) {
                        "native-download-archive"
                    }
                    // ZipEntry reports -1 for an unknown size, which fails here because
                    // librarySize is at least 1; the loop below still caps the bytes actually
                    // inflated.
                    require(entry.size == download.librarySize) { "native-download-archive" }
                    zip.getInputStream(entry).use { input -> staged.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        var read = 0L
                        while (true) {
                            context.ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            read += count
                            require(read <= download.librarySize) { "native-download-expanded-size" }
                            output.write(buffer, 0, count)
                        }
                    } }
                }
                if (staged.length() != download.librarySize ||
                    NativePackageFormat2.hash(staged) != download.librarySha256) {
                    throw IllegalArgumentException("native-download-library-integrity")
                }
                context.ensureActive()
                // The library is made read-only before the rename, so the committed target is
                // read-only too.
                check(staged.setReadOnly()) { "native-download-readonly" }
                // Another run may have committed a valid copy meanwhile; otherwise a stale file at
                // target is unlocked and removed, while a directory there fails.
                if (!target.isCached(download)) {
                    if (target.exists()) {
                        require(!target.isDirectory)
                        check(target.setWritable(true, true) && target.delete())
                    }
                    check(staged.renameTo(target)) { "native-download-commit" }
                }
            } finally {
                // Runs on success and failure; after a successful rename staged no longer exists,
                // and setWritable undoes setReadOnly so delete is not refused.
                archive.delete()
                if (staged.exists()) {
                    staged.setWritable(true, true)
                    staged.delete()
                }
            }
        }
        context.ensureActive()
        // Covers both a cache hit and a fresh commit.
        require(target.isCached(download)) { "native-download-cache-integrity" }
        engine.copy(
            artifact = engine.artifact.copy(resource = ResourceRef(target.absolutePath)),
        )
    }

    /**
     * Hashes the whole file on each call, so prepare may hash the library up to three times.
     */
    private fun File.isCached(value: NativeEngineDownload): Boolean =
        isFile && length() == value.librarySize && NativePackageFormat2.hash(this) == value.librarySha256
    companion object {
        private fun https(value: String): java.io.InputStream {
            val url = URI(value).toURL()
            val connection = url.openConnection() as HttpURLConnection
            // Redirects are not followed, so a 301 or 302 fails the HTTP_OK check; both timeouts
            // are 15 seconds.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("User-Agent", "Nelkano-native-module/1")
            return try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK)
                    throw IllegalArgumentException("native-download-http")
                // Closing the stream also releases the connection.
                object : java.io.FilterInputStream(connection.inputStream) {
                    override fun close() {
                        try {
                            super.close()
                        } finally {
                            connection.disconnect()
                        }
                    }
                }
            } catch (error: Throwable) {
                connection.disconnect()
                throw error
            }
        }

        /**
         * getValue throws when the key is missing; content gives the text of numbers as well, so
         * size may be written as 123 or "123".
         */
        private fun JsonObject.text(key: String): String =
            getValue(key).jsonPrimitive.content

        fun parse(value: JsonObject): NativeEngineDownload {
            // maxRepackedSize must be a JSON integer: "12" as a string, 1.5 or an explicit null
            // all fail.
            val repacked = value["maxRepackedSize"]?.jsonPrimitive?.let {
                require(!it.isString) { "native-download-repacked-size" }
                requireNotNull(it.longOrNull) { "native-download-repacked-size" }
            }
            return NativeEngineDownload(
                url = value.text("url"),
                size = value.text("size").toLong(),
                sha256 = value.text("sha256"),
                file = value.text("file"),
                librarySize = value.text("librarySize").toLong(),
                librarySha256 = value.text("librarySha256"),
                license = value.text("license"),
                licenseFile = value.text("licenseFile"),
                maxRepackedSize = repacked,
            ).also(::validate)
        }

        fun validate(value: NativeEngineDownload) {
            val url = URI(value.url)
            // The URL must be https with a host, carry no user info or fragment, and be at most
            // 2048 characters.
            require(url.scheme == "https" && !url.host.isNullOrEmpty() &&
                url.rawUserInfo == null && url.rawFragment == null &&
                value.url.length <= 2048) { "native-download-https" }
            // Archives may be 1 byte to 64 MiB, libraries 1 byte to 256 MiB.
            require(value.size in 1..MAX &&
                value.librarySize in 1..MAX_LIBRARY) { "native-download-size" }
            val repacked = value.maxRepackedSize
            require(repacked == null ||
                (value.size <= repacked && repacked <= MAX)) { "native-download-repacked-size" }
            // Only lower-case hex of exactly 64 characters passes, and hashes are later compared
            // as exact strings.
            val hash = "[a-f0-9]{64}".toRegex()
            require(hash.matches(value.sha256) && hash.matches(value.librarySha256)) { "native-download-hash" }
            // A single name with one extension: "engine.so" passes, while "libengine.so.1" and
            // "../x.so" fail, so File(identity, file) stays inside identity.
            require("[a-zA-Z0-9_-]+[.](dll|so)".toRegex().matches(value.file)) { "native-download-filename" }
            // license is 1 to 128 characters, and licenseFile is a single name directly under
            // assets/.
            require(value.license.length in 1..128 && "assets/[a-zA-Z0-9_.-]+"
                .toRegex().matches(value.licenseFile)) { "native-download-license" }
        }

        private const val MAX = 64L * 1024 * 1024

        private const val MAX_LIBRARY = 256L * 1024 * 1024
    }
}

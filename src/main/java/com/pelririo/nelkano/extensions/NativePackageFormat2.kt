/*
 * isFormat2 reads manifest.json straight from the zip to recognise format 2 packages. verify reads
 * the manifest, runs the caller's validator and then throws NATIVE_MODULE_UNAVAILABLE on every
 * path, so it never builds a Verified. hash streams a file through SHA-256, and NativeEngineFiles
 * uses it to check imported resources.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.extensions.runtime.android.NATIVE_MODULE_UNAVAILABLE
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile
import org.json.JSONObject

/**
 * Packages of format 2 carry native engine artifacts next to the script files. This edition does
 * not run external native code (see [NATIVE_MODULE_UNAVAILABLE]), so such a package is recognised,
 * its manifest checked, and then refused.
 */
internal object NativePackageFormat2 {
    class Verified(
        val manifest: JSONObject,
        val files: Map<String, ByteArray>,
        val author: String,
        val artifacts: Map<String, File>,
        val archiveSha256: String,
    )

    /** True when the archive's manifest.json declares formatVersion 2. */
    fun isFormat2(file: File): Boolean = runCatching {
        /**
         * Any failure is caught by runCatching and answers false: a file that is not a zip, a
         * manifest that is too large or malformed, or an unreadable entry.
         */
        ZipFile(file).use { zip ->
            val entry = zip.getEntry("manifest.json") ?: return false
            // The limit is 1 MiB. The entry's size is -1 when the zip does not record it, which
            // falls outside 0..1048576, so such a package also counts as not format 2.
            require(entry.size in 0..1024 * 1024)
            // optInt gives 0 for a missing or non-numeric formatVersion, so only a value of 2
            // matches.
            JSONObject(zip.getInputStream(entry).use { String(it.readBytes(), Charsets.UTF_8) }).optInt("formatVersion") == 2
        }
    }.getOrDefault(false)

    fun verify(
        file: File,
        abi: String,
        artifactRoot: File,
        validateManifest: (JSONObject) -> Unit,
        verifySignature: (ByteArray, ByteArray, ByteArray) -> Boolean,
    ): Verified {
        // A missing manifest fails with manifest-missing before any validation runs.
        val manifest = ZipFile(file).use { zip ->
            val entry = zip.getEntry("manifest.json") ?: error("manifest-missing")
            JSONObject(zip.getInputStream(entry).use { String(it.readBytes(), Charsets.UTF_8) })
        }
        // The validator runs before the refusal, so an invalid manifest reports its own error
        // instead of NATIVE_MODULE_UNAVAILABLE.
        validateManifest(manifest)
        throw IllegalStateException(NATIVE_MODULE_UNAVAILABLE)
    }

    /** Lowercase hex SHA-256 of a file, read in chunks. */
    fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at the end of the stream. Each pass feeds only the bytes
                // actually read, so a short last chunk is hashed exactly.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // %02x keeps leading zeros: byte 0x0a becomes "0a", so the result always has 64 hex
        // characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}

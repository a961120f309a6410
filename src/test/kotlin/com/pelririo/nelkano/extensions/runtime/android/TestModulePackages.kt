/*
 * Builds zip packages that a module verifier accepts, signed with an Ed25519 key made fresh for
 * each instance. build adds manifest.json to the given files and hashes every file. It signs a
 * sorted path, size and hash list, writes the same list with the key and signature into
 * signature.json, and hands everything to zip. The tamper flag alters files only after signing, so
 * the signature and records describe the untampered bytes. author hashes the same key bytes that
 * signature.json carries, so tests can compare it with what the verifier reports.
 */
package com.pelririo.nelkano.extensions.runtime.android

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.CRC32
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

/** Builds signed module packages (.nelkmod, format 1) in the strict zip layout the verifier reads. */
internal class TestModulePackages {
    /**
     * A new key pair per instance means two instances sign with different keys and report
     * different author ids.
     */
    private val keys = Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(SecureRandom())) }.generateKeyPair()
    /**
     * A fixed 12-byte prefix is joined to the 32-byte raw public key; this whole array is both
     * base64-encoded into signature.json and hashed for author.
     */
    private val publicKey = byteArrayOf(0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00) +
        (keys.public as Ed25519PublicKeyParameters).encoded

    /** The author id the verifier derives: sha256 of the encoded key. */
    val author: String = sha256(publicKey)

    /**
     * The entry is the first name in files, so an empty files list throws. The manifest's file
     * list is independent of the files map later given to build.
     */
    fun manifest(id: String, capabilities: List<String>, files: List<String> = listOf("main.js")) = JSONObject()
        .put("formatVersion", 1).put("sdkVersion", "0.2.0").put("id", id).put("version", "1.0.0")
        .put("name", "Test module").put("bundledByDefault", false).put("dependencies", JSONArray())
        .put("platforms", JSONArray().put("android")).put("capabilities", JSONArray(capabilities))
        .put("files", JSONArray(files)).put("entry", files.first())

    /** A package of the given manifest and files; [tamper] changes a file after signing. */
    fun build(manifest: JSONObject, files: Map<String, String>, tamper: Boolean = false): ByteArray {
        // manifest.json is added last, so it is signed like any other file; a caller's own
        // "manifest.json" key is replaced by the manifest.
        val contents = files.mapValues { it.value.toByteArray() } + ("manifest.json" to manifest.toString().toByteArray())
        // Signed text is a hand-built JSON array sorted by path, for example
        // [{"path":"main.js","size":3,"sha256":"<64 hex>"},{"path":"manifest.json",...}]. Paths
        // are not escaped, and the bytes must match what the verifier rebuilds from the records.
        val canonical = contents.keys.sorted().joinToString(",", "[", "]") { path ->
            """{"path":"$path","size":${contents.getValue(path).size},"sha256":"${sha256(contents.getValue(path))}"}"""
        }
        val signature = Ed25519Signer().apply {
            init(true, keys.private as Ed25519PrivateKeyParameters)
            canonical.toByteArray().let { update(it, 0, it.size) }
        }.generateSignature()
        // The records list the same sorted paths, sizes and hashes as the signed text, so a reader
        // can rebuild that text from them.
        val records = JSONArray(contents.keys.sorted().map { path ->
            JSONObject().put("path", path).put("size", contents.getValue(path).size).put("sha256", sha256(contents.getValue(path)))
        })
        val signatureJson = JSONObject().put("algorithm", "Ed25519")
            .put("publicKey", Base64.getEncoder().encodeToString(publicKey))
            .put("signature", Base64.getEncoder().encodeToString(signature)).put("files", records)
        // Tampering appends one space byte to each non-manifest file, so a 3-byte main.js is
        // stored as 4 bytes while its record still says 3. signature.json goes last and is not
        // itself signed.
        val entries = contents.mapValues { (path, bytes) -> if (tamper && path != "manifest.json") bytes + ' '.code.toByte() else bytes } +
            ("signature.json" to signatureJson.toString().toByteArray())
        return zip(entries)
    }

    /** Stored entries back to back, no flags, extras or comments, then the central directory. */
    private fun zip(entries: Map<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        val central = ByteArrayOutputStream()
        // Writes value as size little-endian bytes; for example, 20 with size 2 writes 0x14 then
        // 0x00.
        fun ByteArrayOutputStream.le(value: Long, size: Int) = repeat(size) { write(((value shr (8 * it)) and 0xff).toInt()) }
        entries.forEach { (name, data) ->
            val crc = CRC32().apply { update(data) }.value
            // The offset of this entry's local header is taken before it is written, because the
            // central directory entry must point at it.
            val offset = out.size().toLong()
            val nameBytes = name.toByteArray()
            // Local header: version 20, no flags, method 0 (stored), and fixed time and date
            // fields that match the central entry below.
            out.le(0x04034B50, 4); out.le(20, 2); out.le(0, 2); out.le(0, 2); out.le(0, 2); out.le(0x21, 2)
            // Compressed and uncompressed sizes are equal because data is stored, and both are
            // 4-byte fields. The extra field length is 0.
            out.le(crc, 4); out.le(data.size.toLong(), 4); out.le(data.size.toLong(), 4); out.le(nameBytes.size.toLong(), 2); out.le(0, 2)
            out.write(nameBytes); out.write(data)
            // The central directory entry repeats the header fields and adds a "made by" version.
            // It is built in a separate buffer, so it can be placed after all the file data.
            central.le(0x02014B50, 4); central.le(20, 2); central.le(20, 2); central.le(0, 2); central.le(0, 2); central.le(0, 2); central.le(0x21, 2)
            central.le(crc, 4); central.le(data.size.toLong(), 4); central.le(data.size.toLong(), 4); central.le(nameBytes.size.toLong(), 2)
            // Comment length, disk number and attribute fields are all zero, followed by the
            // 4-byte offset of the local header.
            central.le(0, 2); central.le(0, 2); central.le(0, 2); central.le(0, 2); central.le(0, 4); central.le(offset, 4)
            central.write(nameBytes)
        }
        val centralOffset = out.size().toLong()
        out.write(central.toByteArray())
        // End record: disk numbers 0, then the entry count twice as 2-byte fields, the central
        // directory's size and offset, and a zero comment length.
        out.le(0x06054B50, 4); out.le(0, 2); out.le(0, 2); out.le(entries.size.toLong(), 2); out.le(entries.size.toLong(), 2)
        out.le(central.size().toLong(), 4); out.le(centralOffset, 4); out.le(0, 2)
        return out.toByteArray()
    }

    /**
     * Lowercase hex of the digest, always 64 characters, used both for the file hashes and for
     * author.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

/*
 * Checks an extension package before it is used and returns it as a VerifiedPackage, throwing with
 * a short code on the first failed check. Files that NativePackageFormat2.isFormat2 recognises go
 * to that class, along with an Ed25519 signature callback and validateManifest2. Other files are
 * read into memory and handled as strict ZIP archives. On that path, validateZip checks the raw
 * byte layout first. The entries are then inflated under size caps, the manifest is checked, and
 * signature.json must match every declared file and the manifest before the embedded key verifies
 * the signature. Both paths finish by building a VerifiedPackage and passing it to
 * PrivateReportAccess.validate.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.util.Base64

import com.pelririo.nelkano.extensions.ComponentManifest
import com.pelririo.nelkano.extensions.ExtensionConnections
import com.pelririo.nelkano.extensions.NativePackageFormat2

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

internal object PackageVerifier {
    /**
     * Allowlist of capability strings; a manifest that lists any string outside this set fails
     * with "unsupported-capability" in either format.
     */
    private val supported = setOf(
        "application.commands", "application.replace", "native.components", "native.execute", "native.gpu", "emulation.timeline", "media.camera", "audio.mix",
        "media.microphone", "audio.dsp", "graphics.shaders", "graphics.textures", "graphics.options", "runtime.tasks.background", "library.transfer",
        "saves.transfer", "media.capture", "media.record", "resources.packs", "profile.provide", "profile.backup",
        "assistant.voice", "storage.files", "resources.documents", "storage.secrets", "runtime.tasks", "network.external", "emulation.input", "presentation.extend",
        "storage.entities", "modules.services", "modules.events", "emulation.game-mod", "emulation.memory.read", "emulation.memory.write", "emulation.resources",
        "emulation.handoff", "presentation.overlay", "network.multiplayer", "runtime.events", "storage.private.cas", "library.read", "library.delete", "library.launch",
        "library.cover", "saves.read", "saves.autosave", "emulation.read", "emulation.control", "presentation.player", "saves.write",
        "saves.load", "modules.hooks", "presentation.appearance", "environment.display",
        "presentation.control-layouts", "account.session",
        "network.account", "resources.image", "input.gamepad", "media.second-screen", "media.streaming",
        "resources.patch", "appearance.locale", "error-reports.send",
    )
    /**
     * Keeps the on-disk file for format 2 and the in-memory byte path for everything else;
     * artifactRoot defaults to a native-artifacts folder beside the package and is used only by
     * the format-2 path.
     */
    fun verify(file: File, artifactRoot: File = File(file.parentFile, "native-artifacts")): VerifiedPackage {
        if (NativePackageFormat2.isFormat2(file)) {
            // The trailing lambda receives the key, signature and canonical bytes from
            // NativePackageFormat2 and returns whether the Ed25519 signature verifies over exactly
            // those bytes.
            val verified = NativePackageFormat2.verify(
                file,
                "android-arm64-v8a",
                artifactRoot,
                ::validateManifest2,
            ) { key, signature, canonical ->
                Ed25519Signer().apply {
                    init(false, Ed25519PublicKeyParameters(key, 12))
                    update(canonical, 0, canonical.size)
                }.verifySignature(signature)
            }
            val manifest = verified.manifest
            val files = verified.files
            validateManifest2(manifest)
            val names = files.keys
            // Reads the declared file list, so the archive's names must equal that list plus the
            // two reserved manifest and signature names, with nothing extra and nothing missing.
            val manifestNames = (0 until manifest.getJSONArray("files").length()).map(manifest.getJSONArray("files")::getString)
            require(names == (manifestNames + listOf("manifest.json", "signature.json")).toSet()) { "file-set-mismatch" }
            val packageModel = VerifiedPackage(manifest, files, verified.author, ByteArray(0), file, verified.artifacts, verified.archiveSha256)
            PrivateReportAccess.validate(packageModel)
            return packageModel
        }
        // The length is checked before readBytes so that an oversized file (over 32 MiB) is never
        // loaded into memory.
        require(file.length() <= 32L * 1024 * 1024) { "package-size" }
        return verify(file.readBytes()).also { it.archiveFile = file }
    }

    /**
     * Builds the value least-significant byte first, so the two bytes 0x34, 0x12 read with size 2
     * give 0x1234; a range outside the array fails as "invalid-zip" rather than throwing an index
     * error.
     */
    private fun readLittleEndian(bytes: ByteArray, offset: Int, size: Int): Long {
        require(offset >= 0 && offset + size <= bytes.size) { "invalid-zip" }
        var value = 0L
        for (index in 0 until size) value = value or ((bytes[offset + index].toLong() and 0xff) shl (index * 8))
        return value
    }

    // Accepts only a plain archive: no archive comment, flags, extra fields or gaps,
    // with every local header mirroring its central directory entry.
    private fun validateZip(bytes: ByteArray) {
        // With a zero-length archive comment, the end-of-central-directory record fills exactly
        // the last 22 bytes, so end is its offset; the comment-length and disk-number fields are
        // then required to be zero.
        val end = bytes.size - 22
        require(readLittleEndian(bytes, end, 4) == 0x06054B50L &&
            readLittleEndian(bytes, bytes.size - 18, 4) == 0L &&
            readLittleEndian(bytes, bytes.size - 2, 2) == 0L) { "unsupported-zip" }
        val count = readLittleEndian(bytes, bytes.size - 12, 2).toInt()
        // The entry count on this disk must equal the total count, which rules out multi-disk
        // archives; the 1..128 range bounds the loop below.
        require(count in 1..128 && readLittleEndian(bytes, bytes.size - 14, 2) == count.toLong())
        val directorySize = readLittleEndian(bytes, bytes.size - 10, 4).toInt()
        val centralOffset = readLittleEndian(bytes, bytes.size - 6, 4).toInt()
        // The central directory must end exactly where the end record starts, so no bytes can sit
        // between them.
        require(centralOffset >= 0 && directorySize >= 0 && centralOffset + directorySize.toLong() == end.toLong())
        val names = mutableSetOf<String>()
        var local = 0
        var central = centralOffset
        repeat(count) {
            require(readLittleEndian(bytes, central, 4) == 0x02014B50L) { "unsupported-zip" }
            // Zero general-purpose flags rule out encryption and trailing data descriptors;
            // extra-field length, comment length and disk start must also be zero.
            require(readLittleEndian(bytes, central + 8, 2) == 0L &&
                readLittleEndian(bytes, central + 30, 2) == 0L &&
                readLittleEndian(bytes, central + 32, 2) == 0L &&
                readLittleEndian(bytes, central + 34, 2) == 0L) { "unsupported-zip" }
            val method = readLittleEndian(bytes, central + 10, 2)
            require(method == 0L || method == 8L)
            val declaredCompressed = readLittleEndian(bytes, central + 20, 4)
            val declaredSize = readLittleEndian(bytes, central + 24, 4)
            // These caps apply only to the declared sizes; the real inflated sizes are limited
            // again while streaming in verify(bytes).
            require(declaredCompressed <= 32L * 1024 * 1024 && declaredSize <= 8L * 1024 * 1024)
            val nameLength = readLittleEndian(bytes, central + 28, 2).toInt()
            require(nameLength in 1..255 && central + 46 + nameLength <= end)
            val name = String(bytes, central + 46, nameLength, Charsets.UTF_8)
            // Names are compared in lowercase, so "Main.js" and "main.js" in one archive count as
            // a duplicate and are rejected.
            require(safe(name) && names.add(name.lowercase()))
            // The upper 16 bits of the external attributes hold a Unix mode when one is set; only
            // no type (0) or a regular file (0x8000) passes, so directories and symlinks are
            // refused.
            require((((readLittleEndian(bytes, central + 38, 4) shr 16).toInt() and 0xf000)
                .let { it == 0 || it == 0x8000 })) { "unsupported-file-type" }
            // Each entry's local-header offset must equal the running cursor, which forces the
            // entries to be contiguous and in central-directory order.
            require(readLittleEndian(bytes, central + 42, 4) == local.toLong() &&
                readLittleEndian(bytes, local, 4) == 0x04034B50L &&
                readLittleEndian(bytes, local + 6, 2) == 0L &&
                readLittleEndian(bytes, local + 8, 2) == method &&
                readLittleEndian(bytes, local + 28, 2) == 0L) { "invalid-local-header" }
            // The CRC, both sizes and the name length in the local header must agree with the
            // central entry, so a streaming reader sees the same metadata.
            require(readLittleEndian(bytes, local + 14, 4) == readLittleEndian(bytes, central + 16, 4) &&
                readLittleEndian(bytes, local + 18, 4) == declaredCompressed &&
                readLittleEndian(bytes, local + 22, 4) == declaredSize &&
                readLittleEndian(bytes, local + 26, 2) == nameLength.toLong())
            require(local + 30 + nameLength <= centralOffset &&
                String(bytes, local + 30, nameLength, Charsets.UTF_8) == name)
            // The cursor advances past the 30-byte fixed header, the name and the compressed data;
            // zero flags mean no data descriptor follows.
            local += 30 + nameLength + declaredCompressed.toInt()
            require(local <= centralOffset)
            central += 46 + nameLength
        }
        // Both cursors must land exactly on their boundaries, which leaves no gaps or trailing
        // bytes anywhere in the archive.
        require(local == centralOffset && central == end) { "zip-layout-mismatch" }
    }

    /**
     * Allows only ASCII letters, digits and `_./-`, and every segment must be non-empty and not
     * "." or "..". "a/../b", "a//b" and "/a" all fail.
     */
    private fun safe(name: String): Boolean =
        name.matches(Regex("[a-zA-Z0-9_./-]+")) && name.split('/').all { it.isNotEmpty() && it != "." && it != ".." }

    /**
     * Applies the same manifest checks as the format-1 path, but requires formatVersion 2 and has
     * no nativeEngines check.
     */
    internal fun validateManifest2(manifest: JSONObject) {
        require(manifest.getInt("formatVersion") == 2 && manifest.getString("sdkVersion") in setOf("0.1.0", "0.2.0")) { "incompatible-sdk" }
        // The id needs at least two dot-separated segments starting with lowercase letters, such
        // as "com.example", and the version must be three numeric parts, such as "1.2.3".
        require(manifest.getString("id").length in 3..128 && manifest.getString("version").length <= 32 && manifest.getString("id").matches(Regex("[a-z][a-z0-9]*([.][a-z][a-z0-9-]*)+")) && manifest.getString("version").matches(Regex("[0-9]+[.][0-9]+[.][0-9]+"))) { "invalid-identity" }
        require(manifest.get("bundledByDefault") is Boolean)
        require(manifest.getString("name").trim().length in 1..256) { "unsupported-dependencies" }
        // These validators are called only for the exceptions they throw; their return values are
        // discarded.
        ModuleHooks.validate(manifest)
        ExtensionConnections.origins(manifest)
        // A manifest that provides or consumes any hook must also list the "modules.hooks"
        // capability.
        if (ModuleHooks.items(manifest, "provides").isNotEmpty() || ModuleHooks.items(manifest, "consumes").isNotEmpty()) require("modules.hooks" in manifest.getJSONArray("capabilities").let { (0 until it.length()).map(it::getString) }) { "Failed requirement." }
        AppearanceValidation.validate(manifest)
        ComponentManifest.entries(manifest)
        val platforms = manifest.getJSONArray("platforms").let { (0 until it.length()).map(it::getString) }
        // One or two distinct platforms are allowed, and "android" must be among them, so
        // ["jvm-desktop"] alone is rejected.
        require(platforms.size in 1..2 && platforms.distinct().size == platforms.size && platforms.all { it in setOf("android", "jvm-desktop") } && "android" in platforms) { "incompatible-platform" }
        val capabilities = manifest.getJSONArray("capabilities").let { (0 until it.length()).map(it::getString) }
        require(capabilities.size == capabilities.distinct().size && capabilities.all(supported::contains)) { "unsupported-capability" }
        val declared = manifest.getJSONArray("files").let { all -> (0 until all.length()).map(all::getString) }
        // Because matches covers the whole string, "a.js.map" fails the extension rule; the
        // reserved names are excluded because they are added separately.
        require(declared.isNotEmpty() && declared.size <= 120 && declared.distinct().size == declared.size && declared.all { safe(it) && it.matches(Regex(".*[.](js|json|svg|png|txt|ttf|jar|dex)")) && it !in setOf("manifest.json", "signature.json") }) { "invalid-files" }
        require(manifest.getString("entry") in declared && manifest.getString("entry").endsWith(".js")) { "missing-entry" }
    }
    /**
     * Format-1 path: a structural ZIP check, a streamed inflate with caps, manifest validation,
     * then digest and signature checks against signature.json.
     */
    fun verify(bytes: ByteArray): VerifiedPackage {
        require(bytes.size <= 32 * 1024 * 1024 && bytes.size >= 22) { "package-size" }
        validateZip(bytes)
        val entries = linkedMapOf<String, ByteArray>()
        val names = mutableSetOf<String>()
        var totalSize = 0
        ZipInputStream(ByteArrayInputStream(bytes)).use { archive ->
            while (true) {
                val entry = archive.nextEntry ?: break
                // ZipInputStream reads local headers in order, and validateZip has already made
                // them match the central directory, so both views agree on the names checked here.
                require(safe(entry.name) && !entry.isDirectory && names.add(entry.name.lowercase()) && entries.size < 128) { "unsafe-package-path" }
                require(entry.method == ZipEntry.STORED || entry.method == ZipEntry.DEFLATED) { "unsupported-zip" }
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = archive.read(buffer)
                    if (read < 0) break
                    totalSize += read
                    // Limits each entry to 8 MiB and the whole package to 32 MiB of inflated data,
                    // counted as bytes arrive, so a highly compressed entry is stopped early.
                    require(output.size() + read <= 8 * 1024 * 1024 && totalSize <= 32 * 1024 * 1024) { "package-size" }
                    output.write(buffer, 0, read)
                }
                entries[entry.name] = output.toByteArray()
                archive.closeEntry()
            }
        }

        // A missing manifest throws through error, which raises IllegalStateException, whereas the
        // checks around it raise IllegalArgumentException through require.
        val manifest = JSONObject(String(entries["manifest.json"] ?: error("manifest-missing"), Charsets.UTF_8))
        require(manifest.getInt("formatVersion") == 1 && manifest.getString("sdkVersion") in setOf("0.1.0", "0.2.0")) { "incompatible-sdk" }
        // A format-1 manifest may carry nativeEngines only as an empty array.
        require(!manifest.has("nativeEngines") || manifest.getJSONArray("nativeEngines").length() == 0) { "native-requires-format-2" }
        require(manifest.getString("id").length in 3..128 && manifest.getString("version").length <= 32 && manifest.getString("id").matches(Regex("[a-z][a-z0-9]*([.][a-z][a-z0-9-]*)+")) && manifest.getString("version").matches(Regex("[0-9]+[.][0-9]+[.][0-9]+"))) { "invalid-identity" }
        require(manifest.get("bundledByDefault") is Boolean)
        require(manifest.getString("name").trim().length in 1..256) { "unsupported-dependencies" }
        ModuleHooks.validate(manifest)
        ExtensionConnections.origins(manifest)
        if (ModuleHooks.items(manifest, "provides").isNotEmpty() || ModuleHooks.items(manifest, "consumes").isNotEmpty()) require("modules.hooks" in manifest.getJSONArray("capabilities").let { (0 until it.length()).map(it::getString) }) { "Failed requirement." }
        AppearanceValidation.validate(manifest)
        ComponentManifest.entries(manifest)
        val platforms = manifest.getJSONArray("platforms").let { (0 until it.length()).map(it::getString) }
        require(platforms.size in 1..2 && platforms.distinct().size == platforms.size && platforms.all { it in setOf("android", "jvm-desktop") } && "android" in platforms) { "incompatible-platform" }
        val capabilities = manifest.getJSONArray("capabilities").let { (0 until it.length()).map(it::getString) }
        require(capabilities.size == capabilities.distinct().size && capabilities.all(supported::contains)) { "unsupported-capability" }
        val declared = manifest.getJSONArray("files").let { all -> (0 until all.length()).map(all::getString) }
        require(declared.isNotEmpty() && declared.size <= 120 && declared.distinct().size == declared.size && declared.all { safe(it) && it.matches(Regex(".*[.](js|json|svg|png|txt|ttf|jar|dex)")) && it !in setOf("manifest.json", "signature.json") }) { "invalid-files" }
        require(manifest.getString("entry") in declared && manifest.getString("entry").endsWith(".js")) { "missing-entry" }
        // signature.json is required in the archive but is not part of the signed listing built
        // below.
        require(entries.keys == (declared + listOf("manifest.json", "signature.json")).toSet()) { "file-set-mismatch" }

        val signature = JSONObject(String(entries.getValue("signature.json"), Charsets.UTF_8))
        require(signature.getString("algorithm") == "Ed25519")
        // Records are matched by index, so they must appear in this sorted order. For example,
        // declared ["main.js", "a.json"] gives ["a.json", "main.js", "manifest.json"].
        val covered = (declared + "manifest.json").sorted()
        val records = signature.getJSONArray("files")
        require(records.length() == covered.size)
        // Rebuild the signed canonical listing from the actual file contents.
        val lines = covered.mapIndexed { index, path ->
            val record = records.getJSONObject(index)
            // Each record must have exactly these three keys, so any extra field causes a
            // rejection.
            require(record.keys().asSequence().toSet() == setOf("path", "size", "sha256"))
            val data = entries.getValue(path)
            val digest = digest(data)
            require(record.getString("path") == path && record.getInt("size") == data.size && record.getString("sha256") == digest) { "content-mismatch" }
            """{"path":"$path","size":${data.size},"sha256":"$digest"}"""
        }
        val canonical = lines.joinToString(",", "[", "]")
        val key = Base64.decode(signature.getString("publicKey"), Base64.DEFAULT)
        // DER header of an X.509 Ed25519 public key; the raw 32-byte key follows at offset 12.
        val x509Prefix = byteArrayOf(0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00)
        // 44 bytes is the 12-byte prefix plus the 32-byte raw key; any other length or prefix
        // fails as "invalid-author-key".
        val validKey = key.size == 44 && key.take(12) == x509Prefix.toList()
        require(validKey) { "invalid-author-key" }
        val verifier = Ed25519Signer().apply {
            // Offset 12 skips the prefix, so the signer reads only the raw key bytes.
            init(false, Ed25519PublicKeyParameters(key, 12))
            val message = canonical.toByteArray()
            update(message, 0, message.size)
        }
        require(verifier.verifySignature(Base64.decode(signature.getString("signature"), Base64.DEFAULT))) { "invalid-signature" }
        // The author value is the digest of the full encoded key, prefix included.
        // PrivateReportAccess.validate runs last and can still reject the package.
        return VerifiedPackage(manifest, entries, digest(key), bytes).also { PrivateReportAccess.validate(it) }
    }
}

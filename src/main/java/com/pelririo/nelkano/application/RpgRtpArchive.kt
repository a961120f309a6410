/*
 * Imports a ZIP of RTP assets into a staging folder. extractRtpArchive checks the file header and
 * opens the ZIP under the first charset that decodes every entry name. Each path is validated by
 * rtpEntryPath before any byte is written. It then finds the single folder prefix that holds both
 * graphics and audio, and copies that prefix's graphics, audio and font files into a new Standard
 * folder, enforcing size limits and checking each CRC. It returns the assets sorted by path, with
 * a SHA-256 fingerprint built from rtpHex digests, and skips macOS metadata entries throughout.
 */
package com.pelririo.nelkano.application

import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

// Top-level folder name in the ZIP -> (destination folder, accepted file extensions)
private val assetTypes = mapOf(
    "graphics" to ("Graphics" to setOf("png", "jpg", "jpeg", "bmp", "gif")),
    "audio" to ("Audio" to setOf("wav", "ogg", "mp3", "mid", "midi", "m4a", "wma", "flac", "opus", "aac")),
    "fonts" to ("Fonts" to setOf("ttf", "otf")),
)

/**
 * Every rejection is an IllegalArgumentException or IllegalStateException with a user-facing
 * message, and cancellation is checked per entry and per buffer read.
 */
@Suppress("NewApi")
suspend fun extractRtpArchive(archive: java.io.File, stage: java.io.File, limits: RpgRtpImportLimits): RtpArchiveResult {
    // Only plain ZIP signatures (PK\3\4, PK\5\6, PK\7\8) are accepted
    if (!archive.inputStream().use { input -> ByteArray(4).let { header -> input.read(header) == 4 && header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte() && (header[2] to header[3]) in setOf(3.toByte() to 4.toByte(), 5.toByte() to 6.toByte(), 7.toByte() to 8.toByte()) } }) {
        throw IllegalArgumentException("Selecciona un ZIP con los recursos RTP; los instaladores no se ejecutan")
    }
    // Try each charset until every entry name can be decoded
    var failure: Exception? = null
    // Order matters: the first charset under which opening and reading all names succeeds wins,
    // and the last exception becomes the cause if none does.
    val zip = listOf("UTF-8", "CP437", "windows-1252", "ISO-8859-1").firstNotNullOfOrNull { charset ->
        try {
            // Touching entry.name forces every name to be decoded now; on failure the ZipFile is
            // closed before rethrowing, so no handle leaks into the next attempt.
            ZipFile(archive, Charset.forName(charset)).also { opened -> try { opened.entries().asSequence().forEach { entry -> entry.name } } catch (e: Throwable) { opened.close(); throw e } }
        } catch (e: Exception) { failure = e; null }
    } ?: throw IllegalArgumentException("No se pudo leer el ZIP RTP", failure)
    zip.use { file ->
        val names = mutableSetOf<String>(); val canonicalNames = mutableMapOf<String,String>(); val accepted = mutableListOf<Pair<ZipEntry,List<String>>>()
        val roots = linkedMapOf<List<String>,MutableSet<String>>()
        file.entries().asSequence().forEach { entry ->
            coroutineContext.ensureActive()
            // Checked before adding, so at most limits.entries entries are examined.
            if (accepted.size >= limits.entries) throw IllegalArgumentException("El ZIP RTP contiene demasiados archivos")
            val rawName = entry.name
            val path = rtpEntryPath(rawName, entry.isDirectory)
            // Duplicates are compared case-insensitively, so "a/B.png" and "A/b.png" collide.
            if (!names.add(path.joinToString("/").lowercase(java.util.Locale.ROOT))) throw IllegalArgumentException("El ZIP RTP contiene rutas duplicadas")
            // Every prefix's first spelling is kept per lowercase key. For example,
            // "Graphics/x.png" followed by "graphics/y.png" fails on "graphics", so folders that
            // differ only in case cannot merge on case-insensitive disks.
            path.runningFold("") { prefix, part -> if (prefix.isEmpty()) part else "$prefix/$part" }.forEach { prefix -> require(canonicalNames.putIfAbsent(prefix.lowercase(java.util.Locale.ROOT), prefix) in setOf(null, prefix)) { "El ZIP RTP contiene nombres que sólo difieren en mayúsculas" } }
            // A size of -1 means unknown and is enforced later while streaming.
            if (entry.size >= 0 && entry.size > limits.entryBytes) throw IllegalArgumentException("Un archivo RTP es demasiado grande")
            val parts = path
            // Records the prefix before every asset-type folder name. For example,
            // "Pack/Audio/BGM/a.ogg" adds "audio" under root ["Pack"].
            if (!rtpZipMetadata(parts)) parts.forEachIndexed { index, part -> if (part.lowercase(java.util.Locale.ROOT) in assetTypes) roots.getOrPut(parts.take(index)) { linkedSetOf() }.add(part.lowercase(java.util.Locale.ROOT)) }
            accepted.add(entry to parts)
        }
        val candidates = roots.filterValues { "graphics" in it && "audio" in it }.keys
        // Zero or several qualifying prefixes are both rejected.
        if (candidates.size != 1) throw IllegalArgumentException("El ZIP debe contener un único paquete RTP con Graphics y Audio")
        val root = candidates.single()
        val candidateEntries = accepted.filter { (_, parts) -> parts.take(root.size) == root }
        // A game.ini, a Data folder or an encrypted game archive directly under the root marks a
        // game project.
        if (candidateEntries.any { (_, p) -> p.drop(root.size).joinToString("/").lowercase(java.util.Locale.ROOT).let { it == "game.ini" || it == "data" || it.startsWith("data/") || it in setOf("game.rgssad","game.rgss2a","game.rgss3a") } }) throw IllegalArgumentException("Selecciona un paquete RTP, no un proyecto de juego")
        // mkdir, not mkdirs: this fails if Standard already exists or the stage folder is missing.
        val out = java.io.File(stage, "Standard").also { if (!it.mkdir()) throw IllegalStateException("No se pudo preparar el paquete RTP") }; val outRoot = out.canonicalFile.toPath(); var expanded = 0L
        // Entries whose first folder under the root is not a known asset type are ignored
        // silently; known ones must hold a file with an accepted extension.
        val assets = candidateEntries.mapNotNull { (entry, p) -> if (entry.isDirectory || rtpZipMetadata(p)) null else ((p.drop(root.size).firstOrNull()?.lowercase(java.util.Locale.ROOT))?.let(assetTypes::get)
            ?.let { def -> val tail = p.drop(root.size); require(tail.size > 1 && tail.last().substringAfterLast('.', "").lowercase(java.util.Locale.ROOT) in def.second) { "El paquete RTP contiene un archivo que no es un recurso compatible" }
                // The destination folder name is normalized, so "Pack/graphics/Faces/A.PNG"
                // becomes "Graphics/Faces/A.PNG". The canonical-path check keeps the write inside
                // Standard.
                val target = java.io.File(out, listOf(def.first).plus(tail.drop(1)).joinToString("/")); if (!target.canonicalFile.toPath().startsWith(outRoot)) throw IllegalArgumentException("Ruta fuera del paquete RTP")
                // Refuses to overwrite or write through a symlink, since two entries can still map
                // to one target after folder-name normalization.
                check(target.parentFile.mkdirs() || target.parentFile.isDirectory); require(!target.exists() && !java.nio.file.Files.isSymbolicLink(target.toPath())) { "Ruta RTP duplicada" }
                val digest = MessageDigest.getInstance("SHA-256"); val crc = java.util.zip.CRC32(); var entryBytes = 0L
                // A zero-length read is skipped without counting; -1 ends the entry.
                file.getInputStream(entry).use { input -> target.outputStream().use { output -> val buffer = ByteArray(65536); while (true) { coroutineContext.ensureActive(); val read = input.read(buffer); if (read < 0) break; if (read == 0) continue
                // Checks both the per-entry and the running total limit before writing, so limits
                // hold even when declared sizes are missing or false.
                val next = entryBytes + read; if (next > limits.entryBytes || expanded + read > limits.expandedBytes) throw IllegalArgumentException("El paquete RTP descomprimido es demasiado grande")
                output.write(buffer, 0, read); digest.update(buffer, 0, read); crc.update(buffer, 0, read); entryBytes = next; expanded += read } } }
                // Declared size and CRC are compared only when the ZIP provides them
                // (non-negative).
                if (entry.size >= 0 && entry.size != entryBytes || entry.crc >= 0 && entry.crc != crc.value) throw IllegalArgumentException("El ZIP RTP contiene un archivo dañado")
                if (entryBytes <= 0) throw IllegalArgumentException("El ZIP RTP contiene un recurso vacío")
                RtpAsset(listOf(def.first).plus(tail.drop(1)).joinToString("/"), entryBytes, digest.digest().rtpHex()) }) }
        // Fonts alone do not satisfy this; at least one graphics file and one audio file must have
        // been written.
        if (assets.none { it.path.startsWith("Graphics/") } || assets.none { it.path.startsWith("Audio/") }) throw IllegalArgumentException("El paquete RTP no contiene gráficos y audio utilizables")
        // Fingerprint over "<path byte length>:<path>:<size>:<sha256>\n" of every asset, sorted by path
        val ordered = assets.sortedBy(RtpAsset::path); val fingerprint = MessageDigest.getInstance("SHA-256").run { ordered.forEach { asset -> val utf8 = asset.path.toByteArray(Charsets.UTF_8); update("${utf8.size}:".toByteArray(Charsets.US_ASCII)); update(utf8); update(":${asset.size}:${asset.sha256}\n".toByteArray(Charsets.US_ASCII)) }; digest() }.rtpHex()
        return RtpArchiveResult(ordered, fingerprint)
    }
}

// macOS resource forks and Finder files
private fun rtpZipMetadata(parts: List<String>): Boolean =
    parts.firstOrNull() == "__MACOSX" || parts.lastOrNull() == ".DS_Store" || parts.lastOrNull()?.startsWith("._") == true

// Splits an entry name into path parts, rejecting absolute, traversing or Windows-invalid names
private fun rtpEntryPath(raw: String, directory: Boolean): List<String> {
    // Backslashes are normalized first, so Windows-style names get the same checks.
    var path = raw.replace('\\', '/')
    if (directory) path = path.removeSuffix("/")
    // A leading slash would make the path absolute, and a colon would allow drive letters or
    // alternate streams.
    require(path.length in 1..1024 && !path.startsWith('/') && !path.contains(':')) { "Ruta no válida en ZIP RTP" }
    val parts = path.split('/')
    // Each part must avoid Windows-invalid forms. The device-name test uses the text before the
    // first dot, so "nul.txt" and "COM1.ogg" fail while "CONSOLE.png" passes.
    require(parts.size <= 32 && parts.all { part ->
        part.isNotEmpty() && part != "." && part != ".." && !part.endsWith('.') && !part.endsWith(' ') &&
            part.none { it < ' ' || it == '\u007f' || it in "<>\"|?*" } &&
            !Regex("CON|PRN|AUX|NUL|COM[0-9\u00b9\u00b2\u00b3]|LPT[0-9\u00b9\u00b2\u00b3]").matches(part.substringBefore('.').uppercase(Locale.ROOT))
    }) { "Ruta no válida en ZIP RTP" }
    return parts
}

/**
 * Lowercase hex, two characters per byte with the high nibble first. For example, bytes {0x1a,
 * 0xff} give "1aff".
 */
fun ByteArray.rtpHex(): String {
    val chars = CharArray(size * 2)
    for (i in indices) {
        val b = this[i].toInt()
        // The mask undoes sign extension from toInt; byte 0xff becomes -1, and -1 and 0xff is 255,
        // whose top nibble is 15, giving 'f'.
        chars[i * 2] = "0123456789abcdef"[(b and 0xff) ushr 4]
        chars[i * 2 + 1] = "0123456789abcdef"[b and 0xf]
    }
    return String(chars)
}

/*
 * Unpacks an uploaded archive into a staging folder and turns its contents into a list of
 * importable games, each paired with a system id. ZIPs are extracted here with path, count and
 * duplicate checks, while RAR, RAR5 and 7z are passed to a caller-supplied extractor. The scan
 * then finds RPG Maker project folders, CUE sheets with their tracks, nested archives up to three
 * levels deep, and ROM files recognised by name or by their bytes. Errors from nested archives are
 * collected and only raised when nothing at all was found.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameImageProbe
import com.pelririo.nelkano.domain.GameSystems
import com.pelririo.nelkano.domain.NativeSystemDescriptor
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Same as the overload below, with no external system descriptors.
 */
suspend fun unpackGameArchives(
    archive: File,
    stage: File,
    extractNativeGameArchive: suspend (File, File) -> Unit
): List<Pair<String, File>> = unpackGameArchives(archive, stage, emptyList(), extractNativeGameArchive)

/**
 * Returns every game found, even if some nested archives failed. Throws only on an empty result,
 * using the distinct collected errors joined by "; ", or a generic hint when none were recorded.
 */
suspend fun unpackGameArchives(
    archive: File,
    stage: File,
    systems: List<NativeSystemDescriptor>,
    extractNativeGameArchive: suspend (File, File) -> Unit
): List<Pair<String, File>> {
    val errors = mutableListOf<String>()
    return unpackGameArchivesScan(extractNativeGameArchive, errors, systems, archive, stage, 1).ifEmpty {
        throw IllegalArgumentException(
            errors.distinct().joinToString("; ").ifBlank {
                "Selecciona un ZIP, RAR o 7z con ROMs, discos CUE completos o proyectos RPG Maker"
            }
        )
    }
}

/**
 * Recursive step; depth is 1 for the top archive. Results come in a fixed order: project roots,
 * then CUE sheets, then loose files in sorted relative-path order.
 */
private suspend fun unpackGameArchivesScan(
    extract: suspend (File, File) -> Unit,
    errors: MutableList<String>,
    systems: List<NativeSystemDescriptor>,
    archive: File, stage: File, depth: Int
): List<Pair<String, File>> {
    currentCoroutineContext().ensureActive()
    // mkdirs returns false when the folder already exists, so every call needs a fresh stage;
    // nested stages get unique names for this reason.
    check(stage.mkdirs()) { "No se pudo preparar la extracción" }
    when (detectGameArchiveFormat(archive)) {
        GameArchiveFormat.ZIP -> extractZipGameArchive(archive, stage)
        GameArchiveFormat.RAR, GameArchiveFormat.RAR5, GameArchiveFormat.SEVEN_Z -> extract(archive, stage)
        GameArchiveFormat.UNKNOWN -> throw IllegalArgumentException("Formato comprimido no reconocido: ${archive.name}")
    }
    // Sorting by invariant relative path makes result order and nested folder names independent of
    // how the file system lists files.
    val files = stage.walkTopDown().filter(File::isFile).toList().sortedBy { it.relativeTo(stage).invariantSeparatorsPath }
    // Carpetas candidatas a proyecto RPG Maker, confirmadas después por sus archivos característicos.
    val projectRoots = files.mapNotNull { file ->
        when (file.name.lowercase()) {
            "game.ini", "game.rgssad", "game.rgss2a", "game.rgss3a", "index.html" -> file.parentFile
            "scripts.rxdata" -> if (file.parentFile?.name.equals("Data", true)) file.parentFile?.parentFile else null
            else -> null
        }
    }.distinct().filter { root ->
        val paths = files.filter { it.toPath().startsWith(root.toPath()) }
            .map { it.relativeTo(root).invariantSeparatorsPath.lowercase() }.toSet()
        "data/scripts.rxdata" in paths || paths.any { it in setOf("game.rgssad", "game.rgss2a", "game.rgss3a") } ||
            ("index.html" in paths && ("js/rpg_core.js" in paths || "js/rmmz_core.js" in paths))
    }
    val results = projectRoots.map { "rpgmaker" to it }.toMutableList()
    val cueFiles = files.filter { file -> projectRoots.none { file.toPath().startsWith(it.toPath()) } &&
        file.extension.equals("cue", true) }
    val cueTracks = mutableSetOf<File>()
    // Case-insensitive and per line, matching a quoted or bare name; FILE "Track 01.bin" BINARY
    // yields group 1 as Track 01.bin.
    val cueRegex = Regex("""(?im)^\s*FILE\s+(?:\"([^\"]+)\"|(\S+))\s+""")
    for (cue in cueFiles) {
        val matches = cueRegex.findAll(cue.readText()).toList()
        // One bad CUE aborts this whole archive level, not just that sheet.
        require(matches.isNotEmpty()) { "CUE sin pistas: ${cue.name}" }
        matches.forEach { match ->
            val track = File(cue.parentFile, (match.groups[1]?.value ?: match.groups[2]!!.value).replace('\\', '/'))
                .canonicalFile
            // canonicalFile resolves ".." segments, so a track cannot point outside the stage.
            require(track.toPath().startsWith(stage.canonicalFile.toPath()) && track.isFile) {
                "Falta una pista del CUE o su ruta no es válida"
            }
            // Recorded so referenced tracks are not imported again as standalone bin or iso files.
            cueTracks += track
        }
        results += "ps1" to cue
    }
    files.filter { file -> projectRoots.none { file.toPath().startsWith(it.toPath()) } &&
        file.canonicalFile !in cueTracks && file !in cueFiles }.forEach { file ->
        currentCoroutineContext().ensureActive()
        if (isGameArchiveName(file.name)) {
            if (depth < 3) {
                // The name combines the current result count and the file's index, e.g.
                // ".nelkano-expanded-2-5". The folder sits inside the stage, but the file list was
                // built earlier, so it is not scanned twice.
                val nested = File(stage, ".nelkano-expanded-${results.size}-${files.indexOf(file)}")
                try {
                    results += unpackGameArchivesScan(extract, errors, systems, file, nested, depth + 1)
                } catch (e: Exception) {
                    // Cancellation is rethrown so it is never recorded as an archive error.
                    if (e is CancellationException) throw e
                    errors += "${file.name}: ${e.message}"
                }
            } else errors += "Máximo de tres niveles de comprimidos: ${file.name}"
            return@forEach
        }
        // Tries name rules, then external descriptors, then iso or bin as "ps1"; files matching
        // none are silently skipped.
        val system = GameSystems.detect(file.name) ?: GameSystems.external(file.name, systems)
            ?: file.extension.lowercase().takeIf { it == "iso" || it == "bin" }?.let { "ps1" }
        if (system != null) {
            // Limit is 0xE00, i.e. 3584 bytes.
            require(system != "chip8" || file.length() <= 0xE00L) {
                "La ROM CHIP-8 supera la memoria del sistema."
            }
            // The byte probe can replace the name-based system.
            results += detectBinarySystem(file, system, systems) to file
        }
    }
    return results
}

/**
 * Single-game variant; fails when the archive yields more than one game.
 */
suspend fun unpackGameArchive(
    archive: File,
    stage: File,
    extractNativeGameArchive: suspend (File, File) -> Unit
): Pair<String, File> {
    val imported = unpackGameArchives(archive, stage, extractNativeGameArchive)
    require(imported.size == 1) { "El comprimido contiene varios juegos; usa la importación de biblioteca" }
    return imported.single()
}

/**
 * The first charset that opens the file and decodes every entry name wins; each rejected candidate
 * is closed. The last failure becomes the cause of the error.
 */
private suspend fun extractZipGameArchive(archive: File, stage: File) {
    // Se prueba cada codificación hasta poder leer los nombres de todas las entradas.
    var detectionFailure: Exception? = null
    val zip = listOf(
        "UTF-8",
        "CP437",
        "windows-1252",
        "ISO-8859-1"
    ).firstNotNullOfOrNull { name ->
        try {
            ZipFile(archive, Charset.forName(name)).also { candidate ->
                try {
                    // Touching every name forces decoding, so a charset that cannot decode a name
                    // fails here rather than during extraction.
                    candidate.entries().asSequence().forEach { it.name }
                } catch (e: Throwable) {
                    candidate.close()
                    throw e
                }
            }
        } catch (e: Exception) {
            detectionFailure = e
            null
        }
    }
    val zipFile = zip ?: throw IllegalArgumentException("ZIP inválido: ${detectionFailure?.message}", detectionFailure)
    val root = stage.canonicalFile.toPath()
    val names = mutableSetOf<String>()
    zipFile.use { open ->
        var entryCount = 0
        open.entries().asSequence().forEach { entry ->
            currentCoroutineContext().ensureActive()
            // Counted before validation, capping work at 200,000 entries.
            require(++entryCount <= 200_000) { "Demasiados archivos en el ZIP" }
            val relative = entry.name.replace('\\', '/')
            // Backslashes are normalised first, so "a\..\b" is caught as a ".." segment; colons
            // and leading slashes are also rejected.
            require(relative.isNotBlank() && !relative.startsWith('/') && ':' !in relative && relative.split('/').none {
                it == ".."
            }) { "Ruta no válida en ZIP" }
            val output = File(stage, relative).canonicalFile
            // Also rejects an entry resolving to the stage itself, e.g. "./".
            require(output.toPath().startsWith(root) && output.toPath() != root) { "Ruta fuera del proyecto" }
            // Compared in lower case, so "Game.ini" and "game.ini" count as duplicates.
            require(names.add(output.path.lowercase())) { "Entrada duplicada en ZIP" }
            if (entry.isDirectory) check(output.mkdirs() || output.isDirectory)
            else {
                check(output.parentFile!!.mkdirs() || output.parentFile!!.isDirectory)
                require(!output.exists()) { "Archivo duplicado en ZIP" }
                open.getInputStream(entry).use { input ->
                    java.io.FileOutputStream(output).use { out ->
                        val buffer = ByteArray(65_536)
                        // Copies in 64 KiB chunks, checking for cancellation between chunks.
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            out.write(buffer, 0, count)
                        }
                    }
                }
            }
        }
    }
}

/**
 * With no explicit system, the hash is returned unchanged, except for ".sg" files, which use
 * "sg1000". Otherwise the result is the SHA-256 of "hash\nsystem" as 64 lowercase hex characters.
 */
fun importedGameId(contentHash: String, filename: String, explicitSystem: String?): String {
    val system = explicitSystem ?: if (filename.endsWith(".sg", true)) "sg1000" else return contentHash
    // Cada asociación sistema-imagen recibe identidad propia.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("$contentHash\n$system".toByteArray())
    return digest.joinToString("") { "%02x".format(it) }
}

/**
 * Switches only to a descriptor whose disc probe names the current system as its fallback.
 */
fun GameDescriptor.withDetectedSystem(detected: String, systems: List<NativeSystemDescriptor>): GameDescriptor =
    if (systems.any { it.id == detected && it.discProbe?.fallbackSystem == systemId }) copy(systemId = detected)
    else this

/**
 * Probes the file only when a descriptor accepts its extension and falls back to the current
 * system. I/O errors leave the descriptor unchanged.
 */
suspend fun GameDescriptor.detectModuleDisc(systems: List<NativeSystemDescriptor>): GameDescriptor {
    val source = File(content.value)
    val compatible = systems.filter { system ->
        system.discProbe?.fallbackSystem == systemId &&
            system.extensions.any { it.removePrefix(".").equals(source.extension, true) }
    }
    if (compatible.isEmpty() || !source.isFile) return this
    currentCoroutineContext().ensureActive()
    val detected = try {
        detectBinarySystem(source, systemId, compatible)
    } catch (e: IOException) {
        return this
    }
    return withDetectedSystem(detected, compatible)
}

/**
 * A .bin file with "SEGA" at offset 0x100 is returned as "md" before the generic probe. A shorter
 * file leaves zeros in the buffer and does not match.
 */
fun detectBinarySystem(file: File, fallback: String, systems: List<NativeSystemDescriptor> = emptyList()): String {
    if (file.extension.equals("bin", true)) {
        val sector = ByteArray(512)
        FileInputStream(file).use { it.read(sector) }
        if (String(sector, 0x100, 4, Charsets.US_ASCII) == "SEGA") return "md"
    }
    // The reader callback returns an empty array past end of file and truncates reads that cross
    // it.
    return RandomAccessFile(file, "r").use { input ->
        GameImageProbe.detect(fallback, systems) { offset, size ->
            if (offset >= input.length()) ByteArray(0) else ByteArray(minOf(size.toLong(), input.length() - offset).toInt())
                .also { input.seek(offset); input.readFully(it) }
        }
    }
}

/**
 * Reads at most 8 bytes. A pattern only matches when enough bytes were read, so empty or short
 * files give UNKNOWN.
 */
fun detectGameArchiveFormat(source: File): GameArchiveFormat {
    val header = ByteArray(8)
    val read = source.inputStream().use { it.read(header) }
    fun matches(vararg expected: Int) = read >= expected.size && expected.indices.all {
        (header[it].toInt() and 0xff) == expected[it]
    }
    return when {
        matches(0x50, 0x4b, 0x03, 0x04) || matches(0x50, 0x4b, 0x05, 0x06) ||
            matches(0x50, 0x4b, 0x07, 0x08) -> GameArchiveFormat.ZIP
        matches(0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x01, 0x00) -> GameArchiveFormat.RAR5
        matches(0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00) -> GameArchiveFormat.RAR
        matches(0x37, 0x7a, 0xbc, 0xaf, 0x27, 0x1c) -> GameArchiveFormat.SEVEN_Z
        else -> GameArchiveFormat.UNKNOWN
    }
}

/**
 * Checks the extension only, ignoring case. A name without a dot is compared whole, so a file
 * named "zip" counts.
 */
fun isGameArchiveName(name: String): Boolean = name.substringAfterLast('.').lowercase() in setOf("zip", "rar", "7z")

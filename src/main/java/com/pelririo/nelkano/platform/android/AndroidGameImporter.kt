/*
 * Imports games chosen through the Android document picker into app-private storage and registers
 * them with the game library. A single non-cue document goes through importDocument: it reads the
 * document's display name and size, picks a system, and streams the bytes into a uniquely named
 * partial file while hashing them with SHA-256 and reporting progress. The partial file is then
 * either unpacked as an archive or renamed to a hash-derived target. Cue sheets and multi-file
 * selections go to AndroidCueImport, which shares the same library.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns

import com.pelririo.nelkano.application.GameArchiveFormat
import com.pelririo.nelkano.application.detectBinarySystem
import com.pelririo.nelkano.application.detectGameArchiveFormat
import com.pelririo.nelkano.application.importedGameId
import com.pelririo.nelkano.application.isGameArchiveName
import com.pelririo.nelkano.application.withDetectedSystem
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.GameImportCopy
import com.pelririo.nelkano.domain.GameSystems
import com.pelririo.nelkano.domain.NativeGameImporter
import com.pelririo.nelkano.domain.NativeSystemDescriptor
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.SystemAvailability

import java.io.File
import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The systems lambda is called again at each use, so descriptors that change between imports are
 * picked up.
 */
class AndroidGameImporter(
    context: Context,
    private val library: AndroidGameLibrary,
    private val systems: () -> List<NativeSystemDescriptor> = { emptyList() },
) : NativeGameImporter {
    private val resolver = context.applicationContext.contentResolver
    // Fails with IllegalStateException at construction if the games directory can neither be
    // created nor already exists as a directory.
    private val directory = File(context.filesDir, "games").apply {
        check(mkdirs() || isDirectory)
    }
    private val cues = AndroidCueImport(context, library)

    override suspend fun displayName(reference: ResourceRef): String =
        withContext(Dispatchers.IO) { cues.name(reference) }

    override suspend fun groups(references: List<ResourceRef>): List<List<ResourceRef>> =
        cues.groups(references)

    // Exactly one reference whose name does not end in .cue, ignoring case, takes the direct path;
    // a lone "Game.CUE" or several references go to the cue importer.
    override suspend fun importGroup(references: List<ResourceRef>): GameDescriptor =
        if (references.size <= 1 && !cues.name(references.single()).endsWith(".cue", true)) import(references.single())
        else cues.import(references)

    override suspend fun importGames(references: List<ResourceRef>): List<GameDescriptor> =
        if (references.size <= 1 && !cues.name(references.single()).endsWith(".cue", true)) importDocument(references.single())
        else listOf(cues.import(references))

    // Progress reaches onCopy only on the direct path; cue imports make no onCopy calls.
    override suspend fun importGames(
        references: List<ResourceRef>,
        onCopy: (GameImportCopy?) -> Unit,
    ): List<GameDescriptor> =
        if (references.size <= 1 && !cues.name(references.single()).endsWith(".cue", true)) importDocument(references.single(), onCopy = onCopy)
        else listOf(cues.import(references))

    // An archive can yield several descriptors; only the first one is returned here.
    override suspend fun import(reference: ResourceRef): GameDescriptor = importDocument(reference).first()

    // An unknown systemId fails with IllegalArgumentException before anything is read; an explicit
    // system also makes archives fail later.
    override suspend fun importAs(reference: ResourceRef, systemId: String): List<GameDescriptor> {
        require(systems().any { it.id == systemId }) { "external-system-unavailable" }
        return importDocument(reference, systemId)
    }

    private suspend fun importDocument(
        reference: ResourceRef,
        explicitSystem: String? = null,
        onCopy: (GameImportCopy?) -> Unit = {},
    ): List<GameDescriptor> = withContext(Dispatchers.IO) {
        val source = Uri.parse(reference.value)
        require(source.scheme == "content") { "Selecciona un juego mediante el selector de archivos." }
        // If the cursor is null, has no row, or lacks the name column, the name becomes "juego"; a
        // missing, null, zero or negative size becomes null, meaning an unknown total.
        val (name, size) = resolver.query(source, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (!cursor.moveToFirst()) null else {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    ((if (nameIndex < 0) null else cursor.getString(nameIndex)) ?: "juego") to
                        (if (sizeIndex < 0 || cursor.isNull(sizeIndex)) null
                        else cursor.getLong(sizeIndex).takeIf { it > 0 })
                }
            } ?: ("juego" to null)
        val archive = isGameArchiveName(name)
        // Detection falls through in order: explicit system, name-based detection, external
        // systems, then the extension rule, so "x.iso" with no other match becomes ps1.
        var fallback = explicitSystem
            ?: GameSystems.detect(name)
            ?: GameSystems.external(name, systems())
            ?: when {
                name.endsWith(".iso", true) || name.endsWith(".bin", true) -> "ps1"
                archive -> "archive"
                else -> "unknown"
            }
        // Checked before copying so an unsupported system fails without reading the document.
        SystemAvailability.ANDROID.requireAvailable(fallback)
        // A random name keeps concurrent imports apart; the finally block deletes this path
        // whatever happens.
        val partial = File(directory, "${UUID.randomUUID()}.partial")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var bytes = 0L
            var lastCopyReport = SystemClock.elapsedRealtime()
            // Progress starts at zero bytes of the known or null total.
            onCopy(GameImportCopy(0, size))
            resolver.openInputStream(source).use { input ->
                checkNotNull(input) { "No se puede abrir el archivo seleccionado." }
                partial.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Cancellation is observed once per 64 KiB chunk, and the finally block
                        // then removes the partial file.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        bytes += read
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        val now = SystemClock.elapsedRealtime()
                        // Reports are throttled to one per 150 ms; once more bytes are read than
                        // the reported size, the total becomes null, so a size of 1000 with 1200
                        // bytes read reports no total.
                        if (now - lastCopyReport >= 150) {
                            onCopy(GameImportCopy(bytes, size?.takeIf { it >= bytes }))
                            lastCopyReport = now
                        }
                    }
                    // Flushes the copy to storage before it is inspected or renamed.
                    output.fd.sync()
                }
            }
            // Null marks the end of copying; it is sent only after a complete copy and before
            // validation.
            onCopy(null)
            require(bytes > 0) { "El archivo está vacío." }
            // A file counts as an archive if either its name or its content says so.
            val isArchive = archive || detectGameArchiveFormat(partial) != GameArchiveFormat.UNKNOWN
            require(explicitSystem == null || !isArchive) {
                "Selecciona la imagen del juego descomprimida para importar con un sistema explícito."
            }
            if (!isArchive) {
                require(fallback != "unknown") { "Formato no reconocido: $name." }
                // The CHIP-8 limit is 16 * 224 = 3584 bytes.
                require(fallback != "chip8" || bytes <= 16 * 224) {
                    "La ROM CHIP-8 supera la memoria del sistema."
                }
            }
            // Lowercase hex of the SHA-256 digest, 64 characters, from which the game id is
            // derived.
            val identifier = digest.digest().joinToString("") { "%02x".format(it) }
            val id = importedGameId(identifier, name, explicitSystem)
            if (isArchive) {
                val extracted = File(directory, "${UUID.randomUUID()}.extract")
                val descriptors = try {
                    unpackGameArchives(partial, extracted, systems())
                } catch (error: Throwable) {
                    // Deletes recursively only after confirming the directory is a .extract child
                    // of the games directory; the original error is rethrown afterwards.
                    if (extracted.exists()) {
                        check(extracted.canonicalFile.parentFile == directory.canonicalFile &&
                            extracted.name.endsWith(".extract")
                        )
                        extracted.deleteRecursively()
                    }
                    throw error
                }
                // After publishing, the extraction directory is removed whether publishing
                // succeeded or failed.
                return@withContext try {
                    publishArchiveGames(descriptors, extracted, name, id, directory, library, systems())
                } catch (error: Throwable) {
                    if (extracted.exists()) {
                        check(extracted.canonicalFile.parentFile == directory.canonicalFile &&
                            extracted.name.endsWith(".extract")
                        )
                        extracted.deleteRecursively()
                    }
                    throw error
                }.also {
                    if (extracted.exists()) {
                        check(extracted.canonicalFile.parentFile == directory.canonicalFile &&
                            extracted.name.endsWith(".extract")
                        )
                        extracted.deleteRecursively()
                    }
                }
            }
            // Content-based detection runs only without an explicit system; the SEGA header check
            // below can then override it for .bin names.
            if (explicitSystem == null) {
                fallback = detectBinarySystem(partial, fallback, systems())
                if (name.substringAfterLast('.').equals("bin", true)) {
                    // Mega Drive dumps carry "SEGA" at offset 0x100 of the header.
                    val header = ByteArray(512)
                    // A file shorter than the header leaves the remaining bytes zero, so the match
                    // fails.
                    partial.inputStream().use { it.read(header) }
                    if (String(header, 256, 4, Charsets.US_ASCII) == "SEGA") fallback = "md"
                }
            }
            // Checked again because detection may have chosen a different system.
            SystemAvailability.ANDROID.requireAvailable(fallback)
            val rawExtension = name.substringAfterLast('.').lowercase()
            // Only 1 to 16 lowercase letters or digits are kept: "Game.GZ" gives "gz", while "a.b
            // c" falls back to "rom".
            val extension = rawExtension.takeIf { it.matches(Regex("[a-z0-9]{1,16}")) } ?: "rom"
            val target = File(directory, "$id.$extension")
            // A game that is already imported is not copied again; its stored system is refreshed
            // if detection now differs.
            library.find(GameId(id))?.let {
                val detected = it.withDetectedSystem(fallback, systems())
                if (detected != it) library.register(detected)
                return@withContext listOf(detected)
            }
            // For disc-probed systems, also match an entry whose id was derived with this system
            // as the explicit one, such as one created by importAs.
            if (explicitSystem == null &&
                systems().any { it.id == fallback && it.discProbe != null }
            ) {
                library.find(GameId(importedGameId(identifier, name, fallback)))?.let {
                    return@withContext listOf(it)
                }
            }
            // An existing target is reused as is; the unrenamed partial file is then deleted in
            // finally.
            if (!target.isFile && !partial.renameTo(target)) error("No se pudo guardar el juego.")
            // The title drops the last extension and is capped at 200 characters, so ".bin" gives
            // a blank title that is replaced with the default.
            GameDescriptor(
                GameId(id),
                name.substringBeforeLast('.', name).take(200).ifBlank { "Juego sin título" },
                fallback,
                ResourceRef(target.absolutePath),
            ).also(library::register).let { listOf(it) }
        } finally {
            partial.delete()
        }
    }
}

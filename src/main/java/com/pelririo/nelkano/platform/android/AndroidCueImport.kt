/*
 * Imports disc images picked as content URIs, matching files by their display names. groups pairs
 * each CUE sheet with the picked files its FILE lines name, and puts every other pick in a group
 * of its own. import copies one group, CUE first, into a new staging folder while hashing it, then
 * either returns the library's existing game for that hash or renames the folder and registers it.
 */
package com.pelririo.nelkano.platform.android

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ResourceRef
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AndroidCueImport(context: Context, private val library: AndroidGameLibrary) {
    private val resolver: ContentResolver = context.applicationContext.contentResolver
    private val directory = File(context.filesDir, "games").apply { mkdirs() }

    fun name(ref: ResourceRef): String {
        // Only content URIs are accepted; a missing cursor, an empty result or a null display name
        // all end in the error below.
        val uri = Uri.parse(ref.value); require(uri.scheme == "content")
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }?.let { return it }
        error("Archivo sin nombre")
    }

    private fun text(ref: ResourceRef): ByteArray = resolver.openInputStream(Uri.parse(ref.value))!!
        .use { it.readBytes() }

    /**
     * Reads quoted or bare FILE names: FILE "Track 01.bin" BINARY gives Track 01.bin, and FILE
     * t2.bin BINARY gives t2.bin. The BOM is dropped so a FILE on the first line still matches.
     */
    private fun tracks(bytes: ByteArray): List<String> =
        FILE_LINE.findAll(String(bytes, Charsets.UTF_8).removePrefix("\uFEFF"))
            .map { it.groups[1]?.value ?: it.groups[2]!!.value }
            .distinct()
            .toList()
            .also { require(it.isNotEmpty()) { "CUE sin pistas" } }

    suspend fun groups(refs: List<ResourceRef>): List<List<ResourceRef>> = withContext(Dispatchers.IO) {
        val names = refs.associateWith(::name)
        val used = mutableSetOf<ResourceRef>(); val result = mutableListOf<List<ResourceRef>>()
        refs.filter { names.getValue(it).endsWith(".cue", true) }.forEach { cue ->
            val group = mutableListOf(cue)
            // Matches on leaf name only, ignoring case: sub\Track 01.bin matches a pick named
            // track 01.bin. A track with no matching pick is skipped here, and import reports it.
            tracks(text(cue)).forEach { requested ->
                val leaf = requested.replace('\\', '/').substringAfterLast('/')
                val matches = refs.filter { names.getValue(it).equals(leaf, true) }
                require(matches.size <= 1) { "Hay varias pistas con el mismo nombre: $leaf" }
                matches.singleOrNull()?.let(group::add)
            }
            // A track named by two CUEs joins both groups.
            used += group; result += group
        }
        result + refs.filterNot(used::contains).map { listOf(it) }
    }

    suspend fun import(refs: List<ResourceRef>): GameDescriptor = withContext(Dispatchers.IO) {
        // The first ref must be the CUE, as groups places it; the other refs are looked up by
        // lowercase display name.
        val primary = refs.first(); val title = name(primary); val cue = text(primary)
        val byName = refs.drop(1).associateBy { name(it).lowercase() }
        val staging = File(directory, "${UUID.randomUUID()}.extract").apply { check(mkdirs()) }
        val root = staging.canonicalFile.toPath()
        // The game id is the SHA-256 over the CUE, each track's relative path and its contents.
        val digest = MessageDigest.getInstance("SHA-256"); digest.update(cue)
        try {
            val cueFile = File(staging, "disc.cue").apply { writeBytes(cue) }
            for (requested in tracks(cue)) {
                val relative = requested.replace('\\', '/')
                // Keeps each track inside staging: absolute paths, drive letters and .. segments
                // that resolve outside are rejected, as are paths landing on disc.cue or on the
                // folder itself.
                require(!relative.startsWith('/') && ':' !in relative) { "Ruta de pista no válida" }
                val target = File(staging, relative).canonicalFile
                require(target.toPath().startsWith(root) && target != cueFile && target != staging.canonicalFile) {
                    "Ruta de pista fuera del disco"
                }
                val ref = byName[relative.substringAfterLast('/').lowercase()]
                    ?: error("Selecciona el CUE junto con la pista $requested")
                check(target.parentFile.mkdirs() || target.parentFile.isDirectory)
                // The zero byte keeps the path apart from the contents, so different path and
                // content splits do not hash alike.
                digest.update(relative.toByteArray(Charsets.UTF_8)); digest.update(0)
                resolver.openInputStream(Uri.parse(ref.value))!!.use { input ->
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            // Cancellation is checked on every 64 KiB chunk; the finally block
                            // then removes the partial copy.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer); if (read < 0) break
                            output.write(buffer, 0, read); digest.update(buffer, 0, read)
                        }
                    }
                }
                require(target.length() > 0) { "Pista vacía" }
            }
            val id = digest.digest().joinToString("") { "%02x".format(it) }
            // A known id returns the stored descriptor, and the finally block discards this copy.
            library.find(GameId(id))?.let { return@withContext it }
            val project = File(directory, "$id.project")
            // Once the rename succeeds, staging no longer exists, so the cleanup below is skipped.
            check(!project.exists() && staging.renameTo(project)) { "No se pudo guardar el disco" }
            GameDescriptor(GameId(id), title.substringBeforeLast('.').take(200), "ps1", ResourceRef(File(project, "disc.cue").path))
                .also(library::register)
        } finally {
            if (staging.exists()) {
                // Limits the recursive delete to a .extract folder directly inside games.
                check(staging.canonicalFile.parentFile == directory.canonicalFile && staging.name.endsWith(".extract"))
                staging.deleteRecursively()
            }
        }
    }

    private companion object {
        val FILE_LINE = Regex("""(?im)^\s*FILE\s+(?:"([^"]+)"|(\S+))\s+""")
    }
}

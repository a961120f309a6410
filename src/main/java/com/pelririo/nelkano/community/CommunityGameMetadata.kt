/*
 * Rewrites a community game entry from local metadata: a key of the form system:64-hex-id is
 * looked up through the injected find and path functions, the title is replaced by one read from
 * the content, and for rpgmaker directories the key can become a SHA-256 project digest. Any
 * failure other than cancellation returns the input unchanged.
 */
package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ResourceRef
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

internal class CommunityGameMetadata(
    private val find: suspend (GameId) -> GameDescriptor?,
    private val path: suspend (ResourceRef) -> String,
) {
    private companion object {
        /**
         * Matches a lowercase system name, a colon, then exactly 64 lowercase hex digits;
         * matchEntire means keys with any other text are returned untouched.
         */
        val localKey = Regex("([a-z0-9_-]+):([a-f0-9]{64})")
        val databaseFormats = setOf("rxdata", "rvdata", "rvdata2", "json")
        val archiveFormats = setOf("rgssad", "rgss2a", "rgss3a")
    }

    suspend fun resolve(game: CommunityGame, fingerprint: Boolean): CommunityGame {
        val match = localKey.matchEntire(game.key) ?: return game
        val system = match.groupValues[1]
        val id = match.groupValues[2]
        return withContext(Dispatchers.IO) {
            try {
                val descriptor = find(GameId(id)) ?: return@withContext game
                // A descriptor whose systemId differs from the key's system leaves the game as is.
                if (descriptor.systemId != system) return@withContext game
                val file = File(path(descriptor.content))
                val internalTitle = internalTitle(system, file) ?: game.title
                // Fingerprinting runs only when requested and only for rpgmaker; a null digest
                // keeps the original key.
                val project = if (fingerprint && system == "rpgmaker") projectDigest(file) else null
                CommunityGame(
                    key = if (project == null) game.key else "rpgmaker:project:$project",
                    title = internalTitle,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                game
            }
        }
    }

    private fun internalTitle(system: String, path: File): String? {
        // Maps short system names to the definition names passed to ReportGameLabel; other names
        // are uppercased, e.g. "snes" becomes "SNES".
        val definition = when (system) {
            "3ds" -> "N3DS"
            "gb" -> "GAME_BOY"
            "gbc" -> "GAME_BOY"
            "md" -> "MEGADRIVE"
            "ngp" -> "NEO_GEO_POCKET"
            "rpgmaker" -> "RPG_MAKER"
            else -> system.uppercase()
        }
        val title = ReportGameLabel.resolve(
            definition,
            path.path,
            ReportGameLabel::readRpgMakerTitle,
            null,
        )!!
        // A label with this prefix counts as no title, so resolve falls back to game.title.
        return title.takeUnless { it.startsWith("Juego sin título interno") }
    }

    // Hashes the project's database and archive files into a stable fingerprint.
    private suspend fun projectDigest(project: File): String? {
        if (!project.isDirectory) return null
        val root = project.canonicalFile
        // The trailing separator makes the prefix check reject siblings, e.g. "/games/foo2" when
        // root is "/games/foo".
        val prefix = root.path + File.separator
        // Canonical paths resolve links, distinct merges "Data" and "data" when they are the same
        // directory, and the filter drops directories outside root.
        val directories = listOf("Data", "data", "www/data")
            .map { File(root, it).canonicalFile }
            .distinct()
            .filter { it.isDirectory && it.path.startsWith(prefix) }
        val databases = directories
            .flatMap { directory -> directory.listFiles().orEmpty().filter { it.isFile && it.extension.lowercase() in databaseFormats } }
        val archives = root.listFiles().orEmpty()
            .filter { it.isFile && it.extension.lowercase() in archiveFormats }
        val files = (databases + archives)
            .map(File::getCanonicalFile)
            .distinct()
            .filter { it.path.startsWith(prefix) }
            .map { it.relativeTo(root).invariantSeparatorsPath.lowercase() to it }
            .sortedBy { it.first }
        // Keys are lowercased relative paths, so "Data/Map.rxdata" and "data/map.rxdata" on a
        // case-sensitive disk collide and the digest is abandoned; no files also yields null.
        if (files.isEmpty() || files.map { it.first }.toSet().size != files.size) return null
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        files.forEach { (key, file) ->
            digest.update("$key\u0000${file.length()}\u0000".encodeToByteArray())
            file.inputStream().use { input ->
                while (true) {
                    // Checks cancellation before each 64 KiB read.
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
        }
        // Encodes the 32-byte digest as 64 lowercase hex characters.
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }
}

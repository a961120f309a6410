/*
 * Publishes the games found in an extracted archive into a library directory. Each (system, file)
 * entry either reuses an already registered game or is copied into its own randomly named staging
 * directory. Once every entry is staged, each stage is renamed to its "<gameId>.project" directory
 * and all descriptors are registered in one call. Any failure deletes the stages, and also the
 * renamed directories if registration has not happened yet.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.application.copyArchiveTree
import com.pelririo.nelkano.application.stageExtractedProject
import com.pelririo.nelkano.application.withDetectedSystem
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.NativeSystemDescriptor
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.SystemAvailability
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * First is the staging directory, second is the canonical directory it is renamed to.
 */
private typealias StageDirs = Pair<File, File>

internal suspend fun publishArchiveGames(
    entries: List<Pair<String, File>>,
    sourceStage: File,
    filename: String,
    archiveId: String,
    directory: File,
    library: AndroidGameLibrary,
    systems: List<NativeSystemDescriptor>,
): List<GameDescriptor> {
    // Runs for every entry before any file is touched, so an unavailable system fails with nothing
    // to clean up.
    for ((system, _) in entries) SystemAvailability.ANDROID.requireAvailable(system)
    val stages = mutableListOf<StageDirs>()
    val published = mutableListOf<File>()
    // After registerAll succeeds, the published directories belong to the library and the catch
    // block leaves them in place.
    var registered = false
    val staged = try {
        val descriptors = entries.map { (system, entry) ->
            coroutineContext.ensureActive()
            val memberPath = archiveMemberPath(sourceStage, entry)
            // Several games in one archive: derive each id from the archive id and the member path.
            val gameId = if (entries.size == 1) {
                archiveId
            } else {
                MessageDigest.getInstance("SHA-256")
                    .digest("$archiveId\u0000$memberPath".toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
            }
            // A game that is already registered is not copied again; only its detected system is
            // updated.
            val existing = library.find(GameId(gameId))
            if (existing != null) {
                existing.withDetectedSystem(system, systems)
            } else {
                val stageDirectory = File(directory, "${UUID.randomUUID()}.extract")
                val canonicalDirectory = File(directory, "$gameId.project")
                // A project directory on disk that the library does not know about is refused
                // rather than overwritten.
                require(!canonicalDirectory.exists()) { "Ya existe contenido sin registrar para este juego" }
                check(stageDirectory.mkdirs())
                // The stage is recorded before any copying, so the catch block also removes a
                // partly filled stage.
                stages += stageDirectory to canonicalDirectory
                // RPG Maker entries stage a whole project tree, and the empty entry name makes the
                // resource point at the project directory itself.
                val entryName = if (system == "rpgmaker") {
                    if (entries.size == 1) {
                        stageExtractedProject(sourceStage, entry, stageDirectory)
                    } else {
                        copyArchiveTree(entry, stageDirectory)
                    }
                    ""
                } else if (entry.extension.equals("cue", ignoreCase = true)) {
                    // A cue sheet brings along every track file it references.
                    val cueFiles = listOf(entry) + Regex("(?im)^\\s*FILE\\s+(?:\"([^\"]+)\"|(\\S+))\\s+")
                        .findAll(entry.readText())
                        .map { match ->
                            val value = match.groups[1]?.value ?: match.groups[2]!!.value
                            // Backslash paths are turned into slashes and canonicalized, so ".."
                            // segments are resolved before the containment check.
                            val file = File(entry.parentFile, value.replace('\\', '/')).canonicalFile
                            require(file.toPath().startsWith(sourceStage.canonicalFile.toPath())) {
                                "La hoja cue hace referencia a un archivo fuera del archivo comprimido"
                            }
                            file
                        }
                        .toList()
                    // A track listed twice, or a cue sheet that lists itself, is copied only once.
                    for (file in cueFiles.distinct()) {
                        copyArchiveTree(file, File(stageDirectory, archiveMemberPath(sourceStage, file)))
                    }
                    copyPs1SbiSidecar(entry, sourceStage, File(stageDirectory, memberPath))
                    memberPath
                } else {
                    copyArchiveTree(entry, File(stageDirectory, entry.name))
                    if (system == "ps1") copyPs1SbiSidecar(entry, sourceStage, File(stageDirectory, entry.name))
                    entry.name
                }
                // A lone entry takes the archive's filename minus its last extension, so
                // "game.zip" gives "game".
                val name = if (entries.size == 1) {
                    filename.substringBeforeLast('.')
                } else if (system == "rpgmaker") {
                    entry.name
                } else {
                    entry.nameWithoutExtension
                }
                GameDescriptor(
                    GameId(gameId),
                    name.take(200),
                    system,
                    ResourceRef(File(canonicalDirectory, entryName).absolutePath),
                )
            }
        }
        // This is the last cancellation point; after it the renames and registration run to
        // completion or fail.
        coroutineContext.ensureActive()
        for ((stage, canonical) in stages) {
            check(stage.renameTo(canonical)) { "No se pudo publicar el juego" }
            published += canonical
        }
        library.registerAll(descriptors)
        registered = true
        descriptors
    } catch (e: Throwable) {
        // This also catches cancellation, which is rethrown after the cleanup.
        stages.forEach { (stage, _) -> if (stage.exists()) stage.deleteRecursively() }
        if (!registered) published.forEach { it.deleteRecursively() }
        throw e
    }
    // Stages that were renamed no longer exist, so this only removes leftovers.
    stages.forEach { (stage, _) -> if (stage.exists()) stage.deleteRecursively() }
    return staged
}

internal fun archiveMemberPath(root: File, member: File): String =
    com.pelririo.nelkano.application.archiveMemberPath(root, member)

internal suspend fun copyPs1SbiSidecar(entry: File, sourceRoot: File, targetEntry: File) {
    com.pelririo.nelkano.application.copyPs1SbiSidecar(entry, sourceRoot, targetEntry)
}

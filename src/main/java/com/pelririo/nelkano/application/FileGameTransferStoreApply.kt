/*
 * Imports a transfer package described by a JSON manifest into the store, as an extension on
 * FileGameTransferStore. The manifest fields are checked and the listed files verified against the
 * directory, then the flow splits by kind. Saves are staged per save area and committed over an
 * existing game. New game content is staged into a project folder and registered with a
 * descriptor. Each import copies into an attempt folder from stage(), rechecks permission and
 * catalogue state just before commit, and removes that folder in a finally block.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ResourceRef

import java.io.File

import kotlin.text.Regex

import org.json.JSONArray
import org.json.JSONObject

// Validates a transfer manifest and imports either the game content or its saves from the given directory.
internal suspend fun FileGameTransferStore.applyManifest(
    granted: () -> Boolean,
    manifest: JSONObject,
    directory: File,
    expectedRevision: String?,
): JSONObject {
    recover()
    // granted is asked again before each commit and is passed into commit, so a revocation during
    // staging stops the import.
    if (!granted()) error("module-revoked")
    val gameId = manifest.getString("gameId")
    require(idPattern.matches(gameId)) { "transfer-invalid-game-id" }
    val kind = manifest.getString("kind")
    require(kind in setOf("game", "saves")) { "transfer-invalid-kind" }
    // Only format version 1 passes; any other value throws IllegalArgumentException with no custom
    // message.
    require(manifest.getInt("formatVersion") == 1)
    val systemId = manifest.getString("systemId")
    // System ids are 1 to 64 characters and start with a lowercase letter or digit.
    require(Regex("[a-z0-9][a-z0-9._-]{0,63}").matches(systemId)) { "transfer-invalid-system" }
    availability.requireAvailable(systemId)
    val title = manifest.getString("title")
    require(title.isNotBlank() && title.length <= 256)
    val entryPoint = manifest.getString("entryPoint")
    // An empty entry point skips path validation; later only rpgmaker may leave it empty.
    if (entryPoint.isNotEmpty()) validPath(entryPoint)
    val contentFingerprint = manifest.getString("contentFingerprint")
    require(idPattern.matches(contentFingerprint))
    val files = verifyFiles(manifest.getJSONArray("files"), directory)
    val directories = verifyDirectories(manifest.optJSONArray("directories") ?: JSONArray(), files)
    if (kind != "game") require(directories.isEmpty()) { "transfer-invalid-save-directories" }
    val existing = findGame(gameId)
    // Counts start at zero and change only after a successful commit; the stored title wins over
    // the manifest title when the game exists.
    val progressMapped = JSONObject().put("gameId", gameId).put("title", existing?.title ?: title)
        .put("systemId", systemId).put("importedGame", false).put("importedSaves", 0).put("importedSaveFiles", 0)
    if (kind != "game") {
        require(manifest.optString("stateCompatibility") == "same-core-format-required") { "transfer-state-policy-required" }
        val target = existing ?: error("game-not-found")
        require(target.systemId == systemId) { "transfer-game-content-conflict" }
        val content = content(target)
        require(!webProject(target, content)) { "transfer-web-native-saves-unavailable" }
        // Saves apply only to the exact installed content: the fingerprint covers the system id,
        // the current entry and the assets.
        require(fingerprint("$systemId\n${content.entry}", assets(target, content)) == contentFingerprint) { "transfer-game-content-conflict" }
        val currentProgress = progress(target, content)
        val revision = fingerprint("saves", currentProgress)
        // The caller must pass the revision of the current saves; null is accepted only while
        // there are no saves, so null against existing saves fails.
        require(expectedRevision == revision || (expectedRevision == null && currentProgress.isEmpty())) { "transfer-saves-conflict" }
        val areas = areas(target, content)
        // Every incoming file must fall inside some save area.
        for (file in files) require(areas.any { area -> accepts(area, file.path) }) { "transfer-invalid-save-path" }
        validateProgress(files)
        validateEngineProgress(files, manifest.optJSONArray("engineBindings") ?: JSONArray())
        val attempt = stage()
        try {
            // Each area is paired with its staged copy, or with null when nothing was staged for
            // it.
            val staged = buildList<Pair<File, File?>> {
                areas.forEachIndexed { index, area ->
                    val incoming = File(attempt, "incoming/$index")
                    val selected = files.filter { accepts(area, it.path) }
                    // Tree areas drop the area-name prefix, so "X/a" in area "X" lands at
                    // incoming/<index>/a; a single-file area copies a match only when exactly one
                    // file matches.
                    if (area.tree) {
                        if (selected.isNotEmpty()) check(incoming.mkdirs())
                        for (file in selected) copyVerified(file, safe(incoming, file.path.removePrefix("${area.name}/")))
                    } else selected.singleOrNull()?.let { copyVerified(it, incoming) }
                    add(area.target to incoming.takeIf(File::exists))
                }
                // On the Android layout each single-file area also pairs its .bak and .new
                // siblings with null.
                if (layout == GameTransferStorageLayout.ANDROID) {
                    for (area in areas.filter { !it.tree }) {
                        add(File(area.target.path + ".bak") to null)
                        add(File(area.target.path + ".new") to null)
                    }
                }
            }
            // Copying can take time, so permission, content and save revision are checked again
            // against the state seen at the start.
            check(granted()) { "module-revoked" }
            require(
                findGame(gameId)?.content == target.content &&
                    fingerprint("$systemId\n${content.entry}", assets(target, content)) == contentFingerprint
            ) { "transfer-game-content-conflict" }
            require(fingerprint("saves", progress(target, content)) == revision) { "transfer-saves-conflict" }
            commit(attempt, gameId, "saves", staged, granted) {}
            // importedSaves counts only state files in slots 0 to 6, at top level or per engine;
            // importedSaveFiles counts every file.
            val stateFiles = files.count { file -> Regex("slots/[0-6]\\.state|engines/[a-f0-9]{64}/states/[a-f0-9]{64}/[0-6]\\.state").matches(file.path) }
            progressMapped.put("importedSaves", stateFiles).put("importedSaveFiles", files.size)
        } finally {
            // The attempt folder is removed whether the commit succeeded or threw.
            cleanAttempt(attempt)
        }
    } else {
        if (systemId == "rpgmaker") {
            // With entry "www" the save root is "www/Save"; with no entry it is "Save", matched
            // case-insensitively.
            val saveRoot = (entryPoint.takeIf { it.isNotEmpty() }?.let { "$it/" } ?: "") + "Save"
            require((directories + files.map { it.path }).none { path ->
                path.equals(saveRoot, ignoreCase = true) || path.startsWith("$saveRoot/", ignoreCase = true)
            }) { "transfer-progress-in-game-content" }
        }
        require(files.isNotEmpty() && fingerprint("$systemId\n$entryPoint", files) == contentFingerprint) { "transfer-content-fingerprint-mismatch" }
        if (entryPoint.isNotEmpty()) {
            // For rpgmaker the entry point is a folder that must hold a file; for others it must
            // equal a file path.
            require(files.any { file ->
                if (systemId == "rpgmaker") file.path.startsWith("$entryPoint/") else file.path == entryPoint
            }) { "transfer-entry-not-found" }
        } else require(systemId == "rpgmaker") { "transfer-entry-not-found" }
        if (existing == null) {
            val target = File(games, "$gameId.project")
            // A project folder with no catalogue entry blocks the import.
            require(!target.exists()) { "transfer-unregistered-content-conflict" }
            val attempt = stage()
            try {
                val incoming = File(attempt, "incoming/0")
                check(incoming.mkdirs())
                for (file in files) copyVerified(file, safe(incoming, file.path))
                for (path in directories) {
                    val directoryPath = safe(incoming, path)
                    // mkdirs returns false for an existing folder, so isDirectory accepts that
                    // case.
                    require(directoryPath.mkdirs() || directoryPath.isDirectory)
                }
                if (systemId in systems) validateGame(systemId, entryPoint, incoming)
                else require(validateExternalGame(systemId, entryPoint, incoming)) { "transfer-invalid-external-game" }
                // Rechecked just before commit in case another import registered the same id.
                require(findGame(gameId) == null && !target.exists()) { "transfer-game-catalogue-conflict" }
                val descriptor = GameDescriptor(
                    GameId(gameId), title, systemId,
                    ResourceRef(if (entryPoint.isEmpty()) target.path else File(target, entryPoint).path),
                    addedAt = System.currentTimeMillis(),
                )
                commit(attempt, gameId, "game", listOf(target to incoming), granted) { saveGame(descriptor) }
                progressMapped.put("importedGame", true)
            } finally {
                cleanAttempt(attempt)
            }
        } else {
            require(existing.systemId == systemId) { "transfer-game-content-conflict" }
            val content = content(existing)
            require(fingerprint("$systemId\n${content.entry}", assets(existing, content)) == contentFingerprint) { "transfer-game-content-conflict" }
            // Matching content that is already installed imports nothing and returns without a
            // cover revision.
            return progressMapped
        }
    }
    // The cover revision is computed from the game as stored after the commit.
    val game = game(gameId)
    val gameContent = content(game)
    return progressMapped.put("coverRevision", fingerprint("cover", coverEntries(game, gameContent)))
}

/*
 * Stages either one game's files or its saves into an empty directory, then returns a JSON
 * manifest describing them. The source is listed first. Each listed file is then copied and
 * checked by size and SHA. Finally the source is listed again and fingerprinted, so any change
 * during the copy makes the snapshot fail.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameDescriptor
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun FileGameTransferStore.snapshotOf(kind: String, gameId: String, destination: File): JSONObject {
    recover()
    require(kind in setOf("game", "saves")) { "transfer-invalid-kind" }
    val descriptor = game(gameId)
    val content = content(descriptor)
    require(kind != "saves" || !webProject(descriptor, content)) { "transfer-web-native-saves-unavailable" }
    val assetEntries = assets(descriptor, content)
    // A game transfer stages asset files and content directories, while a saves transfer stages
    // only progress files and no directories.
    val progressEntries = if (kind == "saves") progress(descriptor, content) else emptyList()
    val files = if (kind == "game") assetEntries else progressEntries
    val directories = if (kind == "game") contentDirectories(descriptor, content) else emptyList()
    verifyDirectories(JSONArray(directories), files)
    require(destination.isDirectory || destination.mkdirs()) { "transfer-stage-unavailable" }
    // The stage must exist and be empty; a null listing also fails this check, so leftover files
    // never mix into the snapshot.
    require(destination.listFiles()?.isEmpty() == true) { "transfer-stage-not-empty" }
    files.forEach { entry ->
        val staged = safe(destination, entry.path)
        copy(entry.source, staged)
        // A size or hash mismatch means the source changed between listing and copying.
        require(staged.length() == entry.size && sha(staged) == entry.sha) { "transfer-source-changed" }
        staged.setLastModified(entry.modifiedAt)
    }
    directories.forEach { require(safe(destination, it).let { directory -> directory.mkdirs() || directory.isDirectory }) }
    // Re-read the source after staging so concurrent changes are detected.
    val verified = if (kind == "game") assets(descriptor, content) else progress(descriptor, content)
    require(fingerprint("files", verified) == fingerprint("files", files)) { "transfer-source-changed" }
    if (kind == "game") {
        require(contentDirectories(descriptor, content) == directories) { "transfer-source-changed" }
    }
    return JSONObject().put("formatVersion", 1).put("kind", kind).put("gameId", descriptor.id.value)
        .put("title", descriptor.title).put("systemId", descriptor.systemId).put("entryPoint", content.entry)
        .put("contentFingerprint", fingerprint(descriptor.systemId + "\n" + content.entry, assetEntries))
        .put("sourcePlatform", layout.platform).put("stateCompatibility", "same-core-format-required")
        .put("limitations", limitations(descriptor, content)).put("files", entriesJson(files))
        .also { if (kind == "game") it.put("directories", JSONArray(directories)) }
        .also { if (kind == "saves") it.put("savesRevision", fingerprint("saves", files)) }
        .also { if (kind == "saves") it.put("engineBindings", JSONArray(NativeEngineStorage.allBindings(root, descriptor.id).map(NativeEngineStorage::json))) }
}

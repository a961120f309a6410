/*
 * Imports a user-picked zip into a transfer so it can be reviewed before it is applied. The file
 * is copied into the transfer archive and hashed. It is then extracted into a temporary preview
 * directory. Its manifest must match a recomputed saves revision and the installed game's system
 * and content fingerprint. Any exception discards the transfer and rethrows. The picked file and
 * the preview directory are deleted on every exit.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.GameTransferStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import org.json.JSONObject

internal suspend fun GameTransfers.importTransfer(
  transfer: GameTransfers.Transfer,
  owner: String,
  granted: () -> Boolean,
  backend: GameTransferStore,
  game: String,
): JSONObject {
  val preview = File(transfer.directory, "preview")
  var source: File? = null
  try {
    val picked = requireNotNull(
      documents.pickResource(
        owner,
        "Importar partidas",
        "application/zip",
        68719476736L,
      ),
    ) { discard(transfer); return JSONObject().put("cancelled", true) }
    source = File(picked.value)
    var copied = 0L
    FileInputStream(source).buffered().use { input ->
      FileOutputStream(transfer.archive).buffered().use { output ->
        val data = ByteArray(65536)
        while (true) {
          checkLive(transfer, granted)
          val read = input.read(data)
          if (read < 0) break
          copied += read
          // Checked inside the loop, so copying stops as soon as more than 68719476736 bytes (64
          // GiB) have been read.
          require(copied <= 68719476736L) { "transfer-archive-size" }
          output.write(data, 0, read)
        }
      }
    }
    transfer.size = transfer.archive.length()
    require(transfer.size in 22L..68719476736L) { "transfer-archive-size" }
    transfer.received = transfer.size
    transfer.sha256 = hash(transfer.archive) { checkLive(transfer, granted) }
    // Fails if the preview directory already exists or cannot be created.
    check(preview.mkdir())
    val manifest = extract(transfer, preview, granted)
    require(manifest.files.isNotEmpty()) { "transfer-empty-save" }
    // Hashes a "saves" header plus one path, size and hash line per file, sorted by path, so the
    // result does not depend on map order.
    val revision = MessageDigest.getInstance("SHA-256").run {
      update("saves\n".toByteArray())
      for (file in manifest.files.values.sortedBy { it.path }) {
        update("${file.path}\u0000${file.size}\u0000${file.sha256}\n".toByteArray())
      }
      hex(digest())
    }
    // A manifest without savesRevision skips this check. One that has it must equal the recomputed
    // value.
    if (manifest.json.has("savesRevision")) {
      require(manifest.json.getString("savesRevision") == revision) {
        "transfer-save-revision-mismatch"
      }
    }
    val current = backend.inspect(game)
    require(current.getString("systemId") == manifest.json.getString("systemId") &&
      current.getString("contentFingerprint") == manifest.json.getString("contentFingerprint")) {
      "transfer-game-content-conflict"
    }
    val limitations = current.optJSONArray("limitations")
    require(limitations == null || (0 until limitations.length()).none {
      limitations.getString(it) ==
        "rpgmaker-mv-mz-native-saves-unavailable"
    }) { "transfer-web-native-saves-unavailable" }
    // Records the game's current revision at review time, which is returned as expectedRevision.
    transfer.reviewedRevision = current.getString("savesRevision")
    checkLive(transfer, granted)
    // Matches slots 0 to 6 at the top level or under an engine and state hash directory.
    val stateRegex = Regex("slots/[0-6]\\.state|engines/[a-f0-9]{64}/states/[a-f0-9]{64}/[0-6]\\.state")
    return JSONObject().put("cancelled", false).put("id", transfer.id)
      .put("gameId", game).put("title", current.getString("title"))
      .put("systemId", current.getString("systemId"))
      .put("expectedRevision", transfer.reviewedRevision)
      .put("fileCount", manifest.files.size)
      .put("stateCount", manifest.files.keys.count { stateRegex.matches(it) })
      .put("hasExistingSaves", current.getJSONArray("saveKinds").length() > 0)
      .put("matchesCurrentSaves", current.getString("savesRevision") == revision)
  } catch (error: Throwable) {
    // Every failure, including the validation requires, discards the transfer before rethrowing.
    discard(transfer)
    throw error
  } finally {
    source?.delete()
    deletePrivate(preview)
  }
}

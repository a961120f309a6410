/*
 * Exports a game's saves of one kind into a transfer archive. The backend writes a raw snapshot
 * directory, which is turned into a manifest, then archived, size-checked and hashed before the
 * directory is deleted. Liveness is rechecked between steps, and any exception discards the
 * transfer and rethrows.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.GameTransferStore
import java.io.File
import org.json.JSONObject

internal suspend fun GameTransfers.snapshotTransfer(
  transfer: GameTransfers.Transfer,
  backend: GameTransferStore,
  game: String,
  kind: String,
  granted: () -> Boolean,
): JSONObject {
  try {
  // check fails if the snapshot directory already exists or cannot be created.
  val raw = File(transfer.directory, "snapshot").apply { check(mkdir()) }
  val manifest = manifest(backend.snapshot(game, kind, raw), kind, game)
  checkLive(transfer, granted)
  archive(transfer, manifest, raw, granted)
  transfer.size = transfer.archive.length()
  require(transfer.size in 22L..68719476736L) { "transfer-archive-size" }
  transfer.sha256 = hash(transfer.archive) { checkLive(transfer, granted) }
  deletePrivate(raw)
  checkLive(transfer, granted)
  return JSONObject().put("id", transfer.id).put("format", "nelkano-transfer/1")
    .put("kind", kind).put("gameId", game).put("title", manifest.json.getString("title"))
    .put("systemId", manifest.json.getString("systemId")).put("size", transfer.size)
    .put("sha256", transfer.sha256)
  } catch (error: Throwable) {
    discard(transfer)
    throw error
  }
}

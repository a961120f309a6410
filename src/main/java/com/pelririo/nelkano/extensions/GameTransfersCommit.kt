/*
 * Commits a finished import. It checks the direction, the method-kind pairing, the revision, the
 * byte count and the archive hash. A cover archive then goes to applyCover, and any other kind is
 * extracted into an import folder and applied. The transfer is discarded only on success.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.GameTransferStore
import com.pelririo.nelkano.extensions.GameTransfers.Transfer

import java.io.File

import org.json.JSONObject

    internal class GameTransfersCommit(
        private val transfer: Transfer,
        private val method: String,
        private val spec: JSONObject,
        private val transfers: GameTransfers,
        private val backend: GameTransferStore,
        private val granted: () -> Boolean
    ) {

        suspend operator fun invoke(): JSONObject {
            // Only importing transfers can be committed.
            if (!transfer.importing) throw IllegalArgumentException("transfer-direction")
            // Cover transfers may only be committed through transfers.commitCover, and other
            // kinds only through another method.
            if ((transfer.kind == "cover") != (method == "transfers.commitCover")) {
                throw IllegalArgumentException("transfer-kind-mismatch")
            }
            val directory = File(transfer.directory, "import")
            try {
                // expectedRevision is optional, but when present it must be a string of 1 to 256
                // characters.
                val revision = if (spec.has("expectedRevision")) {
                    (spec.get("expectedRevision") as? String)
                        ?.takeIf { it.length in 1..256 }
                        ?: throw IllegalArgumentException("invalid-transfer-revision")
                } else null
                // Once reviewedRevision is set, the commit must name that same revision, and
                // leaving it out fails too.
                if (transfer.reviewedRevision != null && revision != transfer.reviewedRevision) {
                    throw IllegalArgumentException("transfer-review-revision-required")
                }
                // Both the counted bytes and the file on disk must equal the declared size.
                if (transfer.received != transfer.size || transfer.archive.length() != transfer.size) {
                    throw IllegalArgumentException("transfer-incomplete")
                }
                // The hash is recomputed with a liveness check before each 64 KiB read, so a
                // closed transfer stops it.
                if (transfers.hash(transfer.archive) { transfers.checkLive(transfer, granted) } != transfer.sha256) {
                    throw IllegalArgumentException("transfer-hash-mismatch")
                }
                val result = if (transfer.kind == "cover") {
                    // A cover commit requires expectedRevision.
                    val expected = revision ?: throw IllegalArgumentException("transfer-cover-review-required")
                    backend.applyCover(transfer.gameId, transfer.archive, expected) {
                        transfers.live(transfer, granted)
                    }
                } else {
                    // mkdir fails when the import folder already exists.
                    if (!directory.mkdir()) error("transfer-directory-unavailable")
                    val manifest = transfers.extract(transfer, directory, granted)
                    transfers.checkLive(transfer, granted)
                    backend.apply(manifest.json, directory, revision) {
                        transfers.live(transfer, granted)
                    }
                }
                // A failure before this point leaves the transfer open, and finally removes only
                // the folder.
                transfers.checkLive(transfer, granted)
                transfers.discard(transfer)
                return result
            } finally {
                // The extracted import directory is only needed while applying.
                transfers.deletePrivate(directory)
            }
        }
    }

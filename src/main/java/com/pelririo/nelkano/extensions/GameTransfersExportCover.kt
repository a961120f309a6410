/*
 * Exports a game's cover image into a transfer's archive file and answers with a JSON description
 * of it. The backend writes the archive first. The code then bounds the archive's size and hashes
 * it, with a liveness check passed into the hash. On success the transfer's size and sha256 are
 * filled in and repeated in the answer. The finally block discards the transfer on every path that
 * did not reach the end, so only a fully described cover keeps its transfer.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.GameTransferStore
import com.pelririo.nelkano.extensions.GameTransfers.Transfer

import org.json.JSONObject

    internal class GameTransfersExportCover(
        private val backend: GameTransferStore,
        private val game: String,
        private val transfer: Transfer,
        private val transfers: GameTransfers,
        private val granted: () -> Boolean
    ) {

        suspend operator fun invoke(): JSONObject {
            var retained = false
            try {
                // Liveness is checked before and after the export, so a transfer ended meanwhile
                // fails instead of reporting a result.
                val prepared = backend.exportCover(game, transfer.archive)
                transfers.checkLive(transfer, granted)
                // When no cover is available, the backend's answer is returned unchanged. retained
                // is still false, so the transfer is discarded.
                if (!prepared.getBoolean("available")) return prepared
                transfer.size = transfer.archive.length()
                // The archive must be from 24 to 16_777_216 bytes (16 MiB). A 10-byte or a 20 MB
                // archive throws transfer-image-size, and the transfer is discarded.
                if (transfer.size !in 24L..16_777_216L) {
                    throw IllegalArgumentException("transfer-image-size")
                }
                transfer.sha256 = transfers.hash(transfer.archive) {
                    transfers.checkLive(transfer, granted)
                }
                // This is set only after every check has passed; from here on the finally block
                // leaves the transfer in place.
                retained = true
                return prepared
                    .put("id", transfer.id)
                    .put("kind", "cover")
                    .put("gameId", game)
                    .put("mimeType", "image/png")
                    .put("size", transfer.size)
                    .put("sha256", transfer.sha256)
            } finally {
                if (!retained) transfers.discard(transfer)
            }
        }
    }

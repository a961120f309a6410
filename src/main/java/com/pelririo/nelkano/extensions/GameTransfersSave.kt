/*
 * Saves an export transfer's archive as a zip document through the documents exchange. Liveness is
 * checked before and after the save, and the answer carries saved and cancelled as opposite flags.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.extensions.GameTransfers.Transfer

import org.json.JSONObject

    internal class GameTransfersSave(
        private val transfer: Transfer,
        private val transfers: GameTransfers,
        private val granted: () -> Boolean,
        private val owner: String,
        private val name: String?
    ) {

        suspend operator fun invoke(): JSONObject {
            if (transfer.importing) throw IllegalArgumentException("transfer-direction")
            transfers.checkLive(transfer, granted)
            // The archive is handed over by its absolute path. name must be given here, because a
            // null name throws.
            val saved = transfers.documents.exportResource(owner, name!!, "application/zip", ResourceRef(transfer.archive.absolutePath))
            transfers.checkLive(transfer, granted)
            return JSONObject().put("saved", saved).put("cancelled", !saved)
        }
    }

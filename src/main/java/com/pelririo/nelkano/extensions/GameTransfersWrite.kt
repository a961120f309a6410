/*
 * Appends one Base64 chunk to an import transfer's archive. The offset must equal both the bytes
 * received so far and the file's current length, and the chunk must fit within the declared size.
 * After the write, received advances and liveness is checked.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.extensions.GameTransfers.Transfer

import java.io.RandomAccessFile

import org.json.JSONObject

    internal class GameTransfersWrite(
        private val transfer: Transfer,
        private val transfers: GameTransfers,
        private val spec: JSONObject,
        private val granted: () -> Boolean
    ) {

        suspend operator fun invoke(): JSONObject {
            if (!transfer.importing) throw IllegalArgumentException("transfer-direction")
            val offset = transfers.integer(spec.get("offset"), 0, transfer.size)
            // Chunks must append in order: offset has to equal the bytes received so far.
            if (offset != transfer.received) throw IllegalArgumentException("transfer-write-offset")
            val data = transfers.decode(spec.get("dataBase64"))
            // With size 100 and 90 bytes received, a 20-byte chunk is refused and a 10-byte chunk
            // completes the archive.
            if (data.size > transfer.size - offset) throw IllegalArgumentException("transfer-size")
            RandomAccessFile(transfer.archive, "rw").use {
                // The file itself must agree with received. If its length differs, the chunk is
                // refused rather than written at a position that does not match.
                if (it.length() != offset) throw IllegalArgumentException("transfer-write-offset")
                it.seek(offset)
                it.write(data)
            }
            // received grows only after a completed write, so a write that throws leaves the
            // expected next offset unchanged.
            transfer.received += data.size
            transfers.checkLive(transfer, granted)
            return JSONObject().put("received", transfer.received)
        }
    }

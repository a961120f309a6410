/*
 * Serves one chunk of an export transfer's archive as Base64. The requested offset and length are
 * bounded against the transfer's recorded size, and the bytes are read after a random-access seek.
 * Liveness is checked before the chunk is returned.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.extensions.GameTransfers.Transfer

import java.io.RandomAccessFile
import java.util.Base64

import org.json.JSONObject

    internal class GameTransfersRead(
        private val transfer: Transfer,
        private val transfers: GameTransfers,
        private val spec: JSONObject,
        private val granted: () -> Boolean
    ) {

        suspend operator fun invoke(): JSONObject {
            // Only export transfers can be read; an importing transfer is refused with
            // transfer-direction.
            if (transfer.importing) throw IllegalArgumentException("transfer-direction")
            val offset = transfers.integer(spec.get("offset"), 0, transfer.size)
            val length = transfers.integer(spec.get("length"), 1, 65536).toInt()
            // The chunk must end within the recorded size. With size 100 and offset 90, a length
            // of 20 gives 20 > 10 and is refused, while a length of 10 reads the last ten bytes.
            if (length > transfer.size - offset) throw IllegalArgumentException("transfer-range")
            val data = ByteArray(length)
            RandomAccessFile(transfer.archive, "r").use {
                it.seek(offset)
                // readFully throws when the file ends before the requested bytes, for example when
                // the file is shorter than the recorded size.
                it.readFully(data)
            }
            transfers.checkLive(transfer, granted)
            return JSONObject()
                .put("dataBase64", Base64.getEncoder().encodeToString(data))
                .put("offset", offset)
                .put("size", transfer.size)
        }
    }

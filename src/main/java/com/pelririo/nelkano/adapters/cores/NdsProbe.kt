/*
 * Answers JSON probe requests by operation name. "rom.read" reads one slice of the ROM file and
 * returns it as Base64 along with the file size. "memory.read" checks every requested range
 * against fixed regions and a total byte cap before it calls the read function. It then returns
 * each range as Base64. Any other operation throws UnsupportedOperationException.
 */
package com.pelririo.nelkano.adapters.cores

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

// Serves read-only ROM and guest memory probes. Every request is validated and
// bounded before anything is read.
internal class NdsProbe(
    private val rom: File,
    private val read: (Int, Int) -> ByteArray,
) {
    @Throws(IOException::class)
    fun call(operation: String, payload: String): String {
        val input = JSONObject(payload)
        return when (operation) {
            "rom.read" -> {
                val offset = input.getLong("offset")
                val length = input.getInt("length")
                // The last byte must lie inside the file. For a 1000-byte ROM and length 16, the
                // highest valid offset is 984. A failed check throws IllegalArgumentException.
                require(length in 1..32768 && offset >= 0 && offset <= rom.length() - length)
                val bytes = ByteArray(length)
                RandomAccessFile(rom, "r").use { file ->
                    file.seek(offset)
                    // readFully throws if the file yields fewer bytes than requested.
                    file.readFully(bytes)
                }
                JSONObject()
                    .put("size", rom.length())
                    .put("data", Base64.getEncoder().encodeToString(bytes))
                    .toString()
            }
            "memory.read" -> {
                val array = input.getJSONArray("ranges")
                require(array.length() in 1..32)
                // Read-only: bank-selected access is unsupported and raw accesses
                // are bounded to fixed NDS memory regions. The whole request is
                // validated before any memory is read.
                var totalRequested = 0
                val ranges = List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    val address = item.getLong("address")
                    val size = item.getInt("length")
                    totalRequested += size
                    // The total is checked as it accumulates. Two 32768-byte ranges reach exactly
                    // 65536 and pass, but a third range of even one byte fails.
                    require(size in 1..32768 && totalRequested <= 65536)
                    require(!item.has("bank")) { "invalid-memory-bank" }
                    // A range passes only if it fits wholly inside one region. For 16 bytes at
                    // 0x07000000..0x07000800, the highest start is 0x070007F0.
                    val allowed = listOf(
                        0x02000000L to 0x02400000L,
                        0x05000000L to 0x05000800L,
                        0x06000000L to 0x06080000L,
                        0x06400000L to 0x06440000L,
                        0x06800000L to 0x068A4000L,
                        0x07000000L to 0x07000800L,
                    ).any { (start, end) -> address >= start && address <= end - size }
                    require(allowed) { "memory-range-denied" }
                    // All allowed addresses are below Int.MAX_VALUE, so toInt keeps the value.
                    address.toInt() to size
                }
                val response = JSONArray()
                ranges.forEach { (address, size) ->
                    val data = read(address, size)
                    // One short read aborts the whole request, and the ranges already read are
                    // discarded.
                    if (data.size != size) error("memory-read-incomplete")
                    response.put(
                        JSONObject().put("address", address).put("data", Base64.getEncoder().encodeToString(data)),
                    )
                }
                JSONObject().put("ranges", response).toString()
            }
            else -> throw UnsupportedOperationException("runtime-probe-unavailable")
        }
    }
}

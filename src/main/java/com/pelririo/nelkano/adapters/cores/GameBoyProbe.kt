/*
 * Answers JSON debug requests against the ROM bytes and the emulated memory, with results in JSON
 * and data in Base64. "rom.read" uses a copy of the ROM made at construction. "memory.read" checks
 * every range before reading any byte.
 */
package com.pelririo.nelkano.adapters.cores

import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

class GameBoyProbe(
    rom: ByteArray,
    private val peek: (Int, Int) -> Int,
) {
    private val original = rom.copyOf()

    fun call(operation: String, payload: String): String {
        // The payload is parsed before dispatch, so malformed JSON throws even for an unknown
        // operation.
        val request = JSONObject(payload)
        return when (operation) {
            "rom.read" -> original.subrange(request.getLong("offset"), request.getInt("length"))
                .let { JSONObject().put("size", original.size).put("data", Base64.getEncoder().encodeToString(it)).toString() }
            "memory.read" -> readMemory(request)
            else -> throw UnsupportedOperationException("runtime-probe-unavailable")
        }
    }

    private fun ByteArray.subrange(offset: Long, length: Int): ByteArray {
        // The check is done in Long, so huge offsets cannot overflow. For example, with a
        // 0x8000-byte ROM, offset 0x7FF0 and length 0x20 are rejected because 0x7FF0 > 0x7FE0.
        require(length in 1..0x8000 && offset >= 0 && offset <= size.toLong() - length)
        val start = offset.toInt()
        return copyOfRange(start, start + length)
    }

    private fun readMemory(request: JSONObject): String {
        val array = request.getJSONArray("ranges")
        require(array.length() in 1..32)
        val ranges = mutableListOf<Triple<Int, Int, Int>>()
        var total = 0
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val address = item.getLong("address"); val length = item.getInt("length"); val bank = item.optInt("bank", -1)
            // The total covers all ranges so far. Two 0x8000-byte ranges reach the 0x10000 cap,
            // and any further range fails.
            total += length; require(length in 1..0x8000 && total <= 0x10000 && address >= 0)
            // Address windows that may be read; each range must lie entirely inside one of them
            require(listOf(0x8000L..0x9FFFL, 0xC000L..0xDFFFL, 0xFE00L..0xFE9FL, 0xFF40L..0xFF4BL, 0xFF80L..0xFFFEL, 0x10000L..0x1003FL)
                .any { address in it && address + length - 1 <= it.last }) { "memory-range-denied" }
            // && binds tighter than ||, so bank 0–1 is allowed only in 0x8000–0x9FFF, bank 1–7
            // only in 0xD000–0xDFFF, and -1 anywhere.
            require(bank == -1 || address in 0x8000L..0x9FFFL && bank in 0..1 || address in 0xD000L..0xDFFFL && bank in 1..7) { "invalid-memory-bank" }
            ranges += Triple(address.toInt(), length, bank)
        }
        // Each peeked value keeps only its low 8 bits through toByte().
        val result = JSONArray(); ranges.forEach { (address, length, bank) ->
            result.put(JSONObject().put("address", address).put("data", Base64.getEncoder().encodeToString(
                ByteArray(length) { peek(address + it, bank).toByte() })))
        }
        return JSONObject().put("ranges", result).toString()
    }
}

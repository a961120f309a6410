/*
 * Answers JSON requests for the loaded ROM file and the emulator's memory, each keyed by an
 * operation name, and returns the answer as a JSON string. ROM operations read the file directly,
 * while memory operations go through the injected read, save and restore functions. memory.patch
 * takes a snapshot with save, verifies and edits a copy of it, then hands the copy to restore, so
 * that call order matters. Every limit is enforced with require or check, so a bad request throws
 * instead of returning an error object.
 */
package com.pelririo.nelkano.adapters.cores

import java.io.File
import java.io.RandomAccessFile
import java.util.Arrays
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

internal class GbaProbe(
    private val rom: File,
    private val read: (Int, Int) -> ByteArray,
    private val save: () -> ByteArray,
    private val restore: (ByteArray) -> Unit,
) {
    /**
     * The payload is parsed before the operation is matched, so malformed JSON throws even for an
     * unknown operation.
     */
    fun call(operation: String, payload: String): String {
        val request = JSONObject(payload)
        return when (operation) {
            "rom.read" -> {
                val offset = request.getLong("offset")
                val length = request.getInt("length")
                // Reads must lie wholly inside the file and be 1 to 32768 bytes long. For example,
                // offset 100 with length 50 needs a ROM of at least 150 bytes.
                require(offset >= 0L && length in 1..32_768 && offset + length <= rom.length())
                val bytes = ByteArray(length)
                RandomAccessFile(rom, "r").use { source ->
                    source.seek(offset)
                    source.readFully(bytes)
                }
                // The total ROM size is returned with every read so callers can plan later
                // offsets.
                JSONObject()
                    .put("data", Base64.getEncoder().encodeToString(bytes))
                    .put("size", rom.length())
                    .toString()
            }
            "rom.search" -> {
                val pattern = Base64.getDecoder().decode(request.getString("pattern"))
                // If these fields are missing, the search uses alignment 1, up to 64 hits, and the
                // whole file from offset 0.
                val alignment = request.optInt("alignment", 1)
                val maximum = request.optInt("maximum", 64)
                var position = request.optLong("offset", 0L)
                val stop = request.optLong("end", rom.length())
                require(pattern.size in 1..64 && alignment in setOf(1, 2, 4) && maximum in 1..256)
                require(position >= 0L && position <= stop && stop <= rom.length())
                val offsets = JSONArray()
                RandomAccessFile(rom, "r").use { source ->
                    while (position + pattern.size <= stop && offsets.length() < maximum) {
                        // Each pass reads at most 64 KiB, or only what is left before the end
                        // offset.
                        val byteCount = (minOf(65_536L, stop - position)).toInt()
                        val bytes = ByteArray(byteCount)
                        source.seek(position)
                        source.readFully(bytes)
                        // Skips to the first absolute offset that is a multiple of alignment. For
                        // position 6 and alignment 4, (4 - 2) % 4 = 2, so the first candidate is
                        // offset 8.
                        val start = ((alignment - (position % alignment)) % alignment).toInt()
                        var index = start
                        // Candidates in one chunk stop at bytes.size - pattern.size, and the next
                        // chunk starts just past the last candidate, so no offset is reported
                        // twice.
                        while (index + pattern.size <= bytes.size && offsets.length() < maximum) {
                            if (
                                bytes[index] == pattern[0] &&
                                pattern.indices.all { bytes[index + it] == pattern[it] }
                            ) offsets.put(position + index)
                            index += alignment
                        }
                        // Chunks overlap by pattern.size - 1 bytes so matches across a chunk boundary are found.
                        position += maxOf(1, bytes.size - pattern.size + 1).toLong()
                    }
                }
                // Offsets come out in ascending order and stop at the maximum even if more matches
                // exist.
                JSONObject().put("offsets", offsets).toString()
            }
            "state.regions" -> {
                // Takes a fresh snapshot and reports where two address windows sit inside it,
                // using the offsets that GbaStateRam.offset returns.
                val state = save()
                val regions = JSONArray()
                    .put(
                        JSONObject()
                            .put("offset", GbaStateRam.offset(state, 0x0200_0000, 0x0004_0000))
                            .put("length", 0x0004_0000),
                    )
                    .put(
                        JSONObject()
                            .put("offset", GbaStateRam.offset(state, 0x0300_0000, 0x0000_8000))
                            .put("length", 0x0000_8000),
                    )
                JSONObject().put("size", state.size).put("regions", regions).toString()
            }
            "memory.read" -> {
                val reads = request.getJSONArray("ranges")
                require(reads.length() in 1..32)
                val output = JSONArray()
                // Each pair is a start and an exclusive end, and a request must fit entirely
                // within one pair.
                val valid = listOf(
                    33_554_432L to 33_816_576L,
                    50_331_648L to 50_364_416L,
                    67_108_864L to 67_109_888L,
                    83_886_080L to 83_887_104L,
                    100_663_296L to 100_761_600L,
                    117_440_512L to 117_441_536L,
                )
                var total = 0
                for (index in 0 until reads.length()) {
                    val item = reads.getJSONObject(index)
                    val address = item.getLong("address")
                    val length = item.getInt("length")
                    // The running total is added before the check, so the request that pushes it
                    // past 65536 bytes fails.
                    total += length
                    require(length in 1..32_768 && total <= 65_536)
                    require(valid.any { address >= it.first && address + length <= it.second })
                    // The narrowing is exact because every accepted address is below the largest
                    // allowed end.
                    val bytes = read(address.toInt(), length)
                    check(bytes.size == length)
                    output.put(
                        JSONObject()
                            .put("address", address)
                            .put("data", Base64.getEncoder().encodeToString(bytes)),
                    )
                }
                JSONObject().put("ranges", output).toString()
            }
            "memory.patch" -> {
                val writes = request.getJSONArray("writes")
                require(writes.length() in 1..32)
                // previous is left unchanged so it can be used for rollback, and all edits go into
                // the copy.
                val previous = save()
                val restored = previous.copyOf()
                val used = ArrayList<IntRange>()
                var total = 0
                for (index in 0 until writes.length()) {
                    val write = writes.getJSONObject(index)
                    val data = Base64.getDecoder().decode(write.getString("data"))
                    val expected = Base64.getDecoder().decode(write.getString("expected"))
                    require(data.isNotEmpty() && data.size == expected.size)
                    total += data.size
                    require(total <= 65_536)
                    val offset = GbaStateRam.offset(previous, write.getInt("address"), data.size)
                    val range = offset until (offset + data.size)
                    // Inclusive ranges may not overlap. 10..13 and 12..15 are rejected, but 10..13
                    // and 14..17 are allowed.
                    require(used.all { range.last < it.first || it.last < range.first })
                    used.add(range)
                    // This is a compare-and-set. If memory no longer holds the expected bytes, the
                    // whole patch fails before restore is ever called.
                    check(Arrays.equals(previous.copyOfRange(offset, offset + data.size), expected)) {
                        "memory-changed"
                    }
                    data.copyInto(restored, offset)
                }
                // If applying the edited snapshot throws, the original is restored and the first
                // failure is rethrown.
                try {
                    restore(restored)
                } catch (failure: Throwable) {
                    restore(previous)
                    throw failure
                }
                "true"
            }
            else -> error("runtime-probe-unavailable")
        }
    }
}

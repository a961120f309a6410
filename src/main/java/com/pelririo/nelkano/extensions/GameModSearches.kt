/*
 * Keeps paged memory searches, each owned by a caller string: searchStart snapshots a readable
 * range through the injected read function, marks matching aligned byte offsets in a BitSet and
 * stores the result under a random UUID. searchRefine re-reads the same range and keeps only
 * candidates that pass the chosen comparison against the fresh bytes or the previous snapshot,
 * then replaces both. searchRead pages through the surviving offsets and decodes their values,
 * while searchClose, release and clear drop searches. Every lookup by id checks the owner, and the
 * count and byte limits apply across all owners because they share one map.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.CoreByteOrder
import com.pelririo.nelkano.domain.CoreMemoryRange
import com.pelririo.nelkano.domain.CoreMemoryRead
import com.pelririo.nelkano.domain.CoreModCapabilities
import com.pelririo.nelkano.domain.SessionReference
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.BitSet
import java.util.UUID

/** Owned, paged memory searches over memory snapshots. */
class GameModSearches(
    private val read: suspend (SessionReference, List<CoreMemoryRange>) -> List<CoreMemoryRead>,
) {
    /**
     * MAX_SCAN_BYTES caps one search's length and MAX_TOTAL_BYTES caps the sum of all stored
     * snapshots, while CHUNK_BYTES bounds each read call.
     */
    companion object {
        const val MAX_SEARCHES = 4
        const val MAX_TOTAL_BYTES = 1024 * 1024
        const val MAX_SCAN_BYTES = 256 * 1024
        private const val CHUNK_BYTES = 32 * 1024
        const val MAX_RESULTS = 128
    }

    /**
     * bytes is the latest snapshot, and each set bit in candidates is a byte offset into it that
     * still matches; revision starts at 1 and grows by one per refine.
     */
    private data class Search(
        val owner: String,
        val space: String,
        val address: Long,
        val type: String,
        val endian: String,
        val alignment: Int,
        var bytes: ByteArray,
        var candidates: BitSet,
        var revision: Int = 1,
    )

    /**
     * Keyed by UUID string and shared by every owner, so MAX_SEARCHES and MAX_TOTAL_BYTES are
     * global rather than per owner.
     */
    private val searches = linkedMapOf<String, Search>()

    suspend fun call(
        owner: String,
        ref: SessionReference,
        method: String,
        model: JSONObject,
        c: CoreModCapabilities,
    ): Any {
        when (method) {
            "gameMod.searchStart" -> {
                // Rejects the request if a required key is missing or any key outside both sets is
                // present.
                keys(model, setOf("space", "address", "length", "type", "mode"), setOf("endian", "alignment", "value"))
                if (!c.memoryRead || c.maxBytes <= 0) throw IllegalArgumentException("memory-search-unavailable")
                if (searches.size >= MAX_SEARCHES) throw IllegalArgumentException("memory-search-count-limit")
                val address = integer(model, "address")
                val length = integer(model, "length")
                if (length < 1 || length > MAX_SCAN_BYTES) throw IllegalArgumentException("memory-search-size-limit")
                val bounded = length.toInt()
                // The check uses a strict greater-than, so four 256 KiB searches fill exactly 1
                // MiB and are all allowed.
                if (searches.values.sumOf { it.bytes.size } + bounded > MAX_TOTAL_BYTES) throw IllegalArgumentException("memory-search-byte-limit")
                val spaceId = model.getString("space")
                val space = c.memorySpaces.firstOrNull { it.id == spaceId } ?: error("memory-space-unavailable")
                // The whole range must fit inside a single readable region, so a range spanning
                // two adjacent readable regions is still denied.
                if (space.regions.none { it.readable && address >= it.start && address + bounded <= it.start + it.length }) throw IllegalArgumentException("memory-region-denied")
                val type = model.getString("type")
                val size = GameModNumbers.size(type)
                if (bounded < size) throw IllegalArgumentException("memory-search-size-limit")
                val endian = model.optString("endian", if (space.byteOrder == CoreByteOrder.LITTLE_ENDIAN) "little" else "big")
                // Alignment defaults to the value size, and a smaller explicit alignment makes
                // candidates overlap, for example 4-byte values tested at every 2 bytes.
                val alignment = if (model.has("alignment")) integer(model, "alignment").also { if (it !in listOf(1L, 2L, 4L, 8L)) throw IllegalArgumentException("memory-search-alignment") }.toInt() else size
                val mode = model.getString("mode"); if (mode !in setOf("equal", "unknown")) throw IllegalArgumentException("memory-search-mode")
                // For "equal" the value is encoded and decoded again so it has the same
                // representation as values decoded from memory; "unknown" takes no value.
                val expected = target(model, mode, type, endian)
                // Runs before the snapshot, so any failure decode raises for this type and endian
                // happens without a memory read.
                GameModNumbers.decode(ByteArray(size), type, endian)
                val bytes = snapshot(ref, spaceId, address, bounded, c.maxBytes)
                val candidates = BitSet(bytes.size)
                var offset = 0
                // With 10 bytes, size 4 and alignment 4, offsets 0 and 4 are tested and 8 is
                // skipped because 8 + 4 exceeds 10.
                while (offset + size <= bytes.size) {
                    if (mode == "unknown" || equal(GameModNumbers.decodeAt(bytes, offset, type, endian), expected)) candidates.set(offset)
                    offset += alignment
                }
                val id = UUID.randomUUID().toString()
                val search = Search(owner, spaceId, address, type, endian, alignment, bytes, candidates)
                searches[id] = search
                return summary(id, search)
            }
            "gameMod.searchRefine" -> {
                keys(model, setOf("id", "mode"), setOf("value"))
                val search = owned(owner, model.getString("id"))
                val mode = model.getString("mode")
                if (mode !in setOf("equal", "notEqual", "changed", "unchanged", "increased", "decreased")) throw IllegalArgumentException("memory-search-mode")
                val expected = target(model, mode, search.type, search.endian)
                // The same length is re-read from the same address, so a candidate offset points
                // at the same memory in both the old and the fresh snapshot.
                val fresh = snapshot(ref, search.space, search.address, search.bytes.size, c.maxBytes)
                val size = GameModNumbers.size(search.type)
                val next = BitSet(fresh.size)
                var position = search.candidates.nextSetBit(0)
                while (position >= 0) {
                    val old = search.bytes
                    val accepted = when (mode) {
                        "changed", "unchanged" -> {
                            // Compares raw bytes without decoding, so these modes take no value.
                            val equalBytes = (position until position + size).all { fresh[it] == old[it] }
                            if (mode == "changed") !equalBytes else equalBytes
                        }
                        else -> {
                            val current = GameModNumbers.decodeAt(fresh, position, search.type, search.endian)
                            when (mode) {
                                "equal" -> equal(current, expected)
                                "notEqual" -> !equal(current, expected)
                                else -> {
                                    val previous = GameModNumbers.decodeAt(old, position, search.type, search.endian)
                                    // A candidate is kept only when both readings decode to
                                    // numbers; anything else is dropped.
                                    current is Number && previous is Number && if (mode == "increased") current.toDouble() > previous.toDouble() else current.toDouble() < previous.toDouble()
                                }
                            }
                        }
                    }
                    if (accepted) next.set(position)
                    position = search.candidates.nextSetBit(position + 1)
                }
                // The new snapshot becomes the baseline, so the next changed or increased test
                // compares against this read rather than the first one.
                search.bytes = fresh; search.candidates = next; search.revision += 1
                return summary(model.getString("id"), search)
            }
            "gameMod.searchRead" -> {
                keys(model, setOf("id"), setOf("offset", "limit"))
                val id = model.getString("id")
                val search = owned(owner, id)
                val offset = if (model.has("offset")) {
                    // Offset counts candidates, not bytes, and may equal the match count, which
                    // returns an empty page.
                    integer(model, "offset").also { require(it <= search.candidates.cardinality()) }.toInt()
                } else {
                    0
                }
                val limit = if (model.has("limit")) {
                    integer(model, "limit").also { require(it in 1..MAX_RESULTS) }.toInt()
                } else {
                    MAX_RESULTS
                }
                var position = search.candidates.nextSetBit(0)
                // Skips past offset set bits; with 2 candidates and offset 2, position ends at -1
                // and the loop below adds nothing.
                repeat(offset) { position = search.candidates.nextSetBit(position + 1) }
                val results = JSONArray(); val size = GameModNumbers.size(search.type)
                while (position >= 0 && results.length() < limit) {
                    results.put(JSONObject()
                        .put("space", search.space)
                        .put("address", search.address + position)
                        .put("type", search.type)
                        .put("endian", search.endian)
                        .put("value", GameModNumbers.decodeAt(search.bytes, position, search.type, search.endian))
                        .put(
                            "data",
                            Base64.getEncoder().encodeToString(search.bytes.copyOfRange(position, position + size)),
                        ))
                    position = search.candidates.nextSetBit(position + 1)
                }
                // With 300 matches, offset 128 and 128 results, hasMore is 256 < 300, which is
                // true.
                return summary(id, search).put("offset", offset).put("results", results)
                    .put("hasMore", offset + results.length() < search.candidates.cardinality())
            }
            "gameMod.searchClose" -> { keys(model, setOf("id")); val removed = searches[model.getString("id")]?.owner == owner; if (removed) searches.remove(model.getString("id")); return removed }
            else -> error("unknown-memory-search-operation")
        }
    }

    /**
     * Reads in chunks of at most CHUNK_BYTES and maxBytes; length 70000 with maxBytes 65536 makes
     * reads of 32768, 32768 and 4464 bytes.
     */
    private suspend fun snapshot(ref: SessionReference, space: String, address: Long, length: Int, maxBytes: Int): ByteArray {
        if (maxBytes <= 0) throw IllegalArgumentException("memory-search-unavailable")
        val output = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val count = minOf(CHUNK_BYTES, maxBytes, length - offset)
            // single() throws unless the read returns exactly one result for the one requested
            // range.
            val result = read(ref, listOf(CoreMemoryRange(space, address + offset, count))).single()
            // A short read aborts the whole snapshot instead of leaving zero bytes in the output.
            if (result.data.size != count) error("memory-read-incomplete")
            result.data.copyInto(output, offset)
            offset += count
        }
        return output
    }

    /**
     * Builds the shared reply for start, refine and read; matchCount is the number of set
     * candidate bits.
     */
    private fun summary(id: String, search: Search) = JSONObject()
        .put("id", id).put("matchCount", search.candidates.cardinality())
        .put("scannedBytes", search.bytes.size).put("revision", search.revision)
        .put("space", search.space).put("address", search.address).put("length", search.bytes.size)
        .put("type", search.type).put("endian", search.endian).put("alignment", search.alignment)
        .put("paged", true)

    /**
     * An unknown id and another owner's id produce the same error.
     */
    private fun owned(owner: String, id: String) = searches[id]?.takeIf { it.owner == owner } ?: error("memory-search-unavailable")
    /**
     * "equal" and "notEqual" require a value and every other mode forbids one, with null returned
     * for the latter.
     */
    private fun target(v: JSONObject, mode: String, type: String, endian: String): Any? = if (mode == "equal" || mode == "notEqual") {
        if (!v.has("value")) throw IllegalArgumentException("memory-search-value-required")
        GameModNumbers.decode(GameModNumbers.encode(v.get("value"), type, endian), type, endian)
    } else {
        if (v.has("value")) throw IllegalArgumentException("memory-search-unexpected-value")
        null
    }
    /**
     * Compares as doubles, so non-numbers, including a null target, never count as equal.
     */
    private fun equal(a: Any?, b: Any?) = a is Number && b is Number && a.toDouble() == b.toDouble()
    private fun integer(v: JSONObject, key: String): Long {
        val number = v.get(key)
        // Accepts only non-negative whole numbers up to 2^53 − 1; 4.0 passes, while 4.5 and -1 are
        // rejected.
        if (number !is Number || !number.toDouble().isFinite() || number.toDouble() < 0 || number.toDouble() > 9_007_199_254_740_991.0 || number.toLong().toDouble() != number.toDouble()) {
            throw IllegalArgumentException("invalid-memory-number")
        }
        return number.toLong()
    }
    private fun keys(v: JSONObject, required: Set<String>, optional: Set<String> = emptySet()) {
        val actual = v.keys().asSequence().toSet()
        require(actual.containsAll(required) && (required + optional).containsAll(actual)) { "invalid-game-mod-object" }
    }
    /**
     * Drops every search held by that owner, whatever its state.
     */
    fun release(owner: String) { searches.entries.removeAll { it.value.owner == owner } }
    fun clear() = searches.clear()
}

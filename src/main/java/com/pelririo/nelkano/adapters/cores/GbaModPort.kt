/*
 * Gives mods checked access to GBA memory: every read, write, frame rule and watch is validated
 * against a fixed region list before any address reaches the batch natives. readMemory and
 * writeMemory act at once; installed rules are applied by beforeFrame and watches are sampled by
 * afterFrame, which must be called before and after each emulated frame. The rule and watch maps,
 * the pending queues and both counters are guarded by the object's monitor, so calls through this
 * class never enter the natives concurrently.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreByteOrder
import com.pelririo.nelkano.domain.CoreFrameRule
import com.pelririo.nelkano.domain.CoreMemoryChange
import com.pelririo.nelkano.domain.CoreMemoryCondition
import com.pelririo.nelkano.domain.CoreMemoryDelta
import com.pelririo.nelkano.domain.CoreMemoryRange
import com.pelririo.nelkano.domain.CoreMemoryRead
import com.pelririo.nelkano.domain.CoreMemoryRegion
import com.pelririo.nelkano.domain.CoreMemorySpace
import com.pelririo.nelkano.domain.CoreMemoryWatch
import com.pelririo.nelkano.domain.CoreMemoryWrite
import com.pelririo.nelkano.domain.CoreMemoryWriteResult
import com.pelririo.nelkano.domain.CoreModCapabilities
import com.pelririo.nelkano.domain.CoreModPort

/**
 * Mod memory access for the GBA core over its batch natives. readBatch takes parallel
 * (addresses, lengths) and returns the bytes back to back. patchBatch takes, per entry, the
 * address, a kind (0 = check only, 1 = check then write), and through per-entry lengths and
 * offsets the new bytes, the expected bytes and a compare mask; it applies all writes or none and
 * returns -1, or the index of the first entry whose bytes differ.
 * Frame rules run in beforeFrame; watches are compared in afterFrame.
 */
internal class GbaModPort(
    private val readBatch: (IntArray, IntArray) -> ByteArray,
    private val patchBatch: (IntArray, IntArray, ByteArray, ByteArray, IntArray, IntArray, ByteArray) -> Int,
    romBytes: Int,
) : CoreModPort {
    /**
     * An access must lie wholly inside one region. The ROM region is listed only when romBytes is
     * positive, and it spans exactly that many bytes from 0x0800_0000.
     */
    private val space = CoreMemorySpace(
        SpaceId,
        32,
        CoreByteOrder.LITTLE_ENDIAN,
        listOf(
            CoreMemoryRegion("ewram", 0x0200_0000, 0x0004_0000, true, true),
            CoreMemoryRegion("iwram", 0x0300_0000, 0x0000_8000, true, true),
            CoreMemoryRegion("io", 0x0400_0000, 0x0000_0400, true, true),
            CoreMemoryRegion("palette", 0x0500_0000, 0x0000_0400, true, true),
            CoreMemoryRegion("vram", 0x0600_0000, 0x0001_8000, true, true),
            CoreMemoryRegion("oam", 0x0700_0000, 0x0000_0400, true, true),
        ) + listOfNotNull(romBytes.takeIf { it > 0 }?.let { CoreMemoryRegion("rom", 0x0800_0000, it.toLong(), true, false) }),
    )
    /**
     * Insertion-ordered, so beforeFrame applies rules in the order they were first installed;
     * reinstalling an id replaces the rule in place.
     */
    private val rules = LinkedHashMap<String, CoreFrameRule>()
    private val watches = LinkedHashMap<String, Watch>()
    /**
     * Per watch id, the changes not yet taken, oldest first, at most MaxRanges of them.
     */
    private val pending = LinkedHashMap<String, MutableList<CoreMemoryChange>>()
    /**
     * frame counts afterFrame calls and is never reset, not even by clear; sequence numbers every
     * queued change across all watches, so the numbers keep rising after a clear.
     */
    private var frame = 0L
    private var sequence = 0L

    /**
     * last holds each range's bytes from the previous sample, in the same order as watch.ranges.
     */
    private class Watch(val watch: CoreMemoryWatch, var last: List<ByteArray>)

    val hasFrameRules: Boolean get() = synchronized(this) { rules.isNotEmpty() }

    override suspend fun capabilities() = CoreModCapabilities(
        memoryRead = true, memoryWrite = true, atomicWrite = true, frameRules = true,
        memorySpaces = listOf(space), maxRanges = MaxRanges, maxBytes = MaxBytes,
        maxFrameRules = MaxRanges, maxFrameRuleBytes = MaxRuleBytes, memoryObserve = true,
        maxWatches = MaxRanges, maxWatchBytes = MaxBytes, maxWatchRanges = MaxRanges,
    )

    override suspend fun readMemory(ranges: List<CoreMemoryRange>): List<CoreMemoryRead> = synchronized(this) {
        read(ranges).mapIndexed { index, data -> CoreMemoryRead(ranges[index].spaceId, ranges[index].address, data) }
    }

    override suspend fun writeMemory(writes: List<CoreMemoryWrite>): CoreMemoryWriteResult = synchronized(this) {
        // A plain write is a patch entry with no conditions. Each write still carries expected
        // bytes, so one mismatch rejects the whole batch and its index comes back as the conflict.
        val conflict = patch(emptyList(), writes)
        CoreMemoryWriteResult(conflict == null, conflict)
    }

    override suspend fun installRule(rule: CoreFrameRule) = synchronized(this) {
        // An existing id may be reinstalled even when 128 rules are present, since that replaces a
        // rule rather than adding one.
        require(rule.id.length in 1..128 && (rule.id in rules || rules.size < MaxRanges))
        require(rule.conditions.size + rule.writes.size in 1..MaxRanges)
        // Expected and new bytes together may reach 64 KiB per rule; patch checks the entry count
        // and regions again on every frame.
        require(rule.conditions.sumOf { it.expected.size } + rule.writes.sumOf { it.data.size } <= MaxRuleBytes)
        rule.conditions.forEach { check(it.spaceId, it.address, it.expected.size, false) }
        rule.writes.forEach { check(it.spaceId, it.address, it.data.size, true); require(it.expected.size == it.data.size) }
        rules[rule.id] = rule
    }

    override suspend fun removeRule(id: String): Boolean = synchronized(this) { rules.remove(id) != null }

    override suspend fun observe(watch: CoreMemoryWatch) = synchronized(this) {
        require(watch.id.length in 1..128 && watch.everyFrames in 1..1_000_000 && watch.ranges.size in 1..MaxRanges)
        require(watch.id in watches || watches.size < MaxRanges)
        // The baseline is read now, so the first reported change differs from the bytes at observe
        // time. Replacing a watch resets its baseline but keeps its queued changes.
        watches[watch.id] = Watch(watch, read(watch.ranges))
    }

    override suspend fun unobserve(id: String): Boolean = synchronized(this) {
        // Queued changes leave with the watch, so a later watch with the same id starts with an
        // empty queue.
        pending.remove(id)
        watches.remove(id) != null
    }

    override suspend fun takeChanges(ids: List<String>): List<CoreMemoryChange> = synchronized(this) {
        // Returned changes are removed, so each is handed out once; ids are served in the order
        // given, and unknown ids add nothing.
        ids.flatMap { pending.remove(it).orEmpty() }
    }

    /** Applies every frame rule whose conditions hold; a rule whose bytes differ is skipped. */
    fun beforeFrame() = synchronized(this) {
        // A rule whose conditions or expected bytes do not match leaves memory untouched for this
        // frame and stays installed to be tried again next frame.
        for (rule in rules.values) patch(rule.conditions, rule.writes)
    }

    fun afterFrame() = synchronized(this) {
        frame++
        for ((id, entry) in watches) {
            // A watch with everyFrames 3 is sampled on frames 3, 6, 9 and so on, counting from the
            // first afterFrame.
            if (frame % entry.watch.everyFrames != 0L) continue
            val now = read(entry.watch.ranges)
            val deltas = entry.watch.ranges.indices.filter { !now[it].contentEquals(entry.last[it]) }.map {
                CoreMemoryDelta(entry.watch.ranges[it].spaceId, entry.watch.ranges[it].address, entry.last[it], now[it])
            }
            // The baseline moves on even when nothing changed, so each delta compares against the
            // latest sample.
            entry.last = now
            if (deltas.isEmpty()) continue
            val queue = pending.getOrPut(id) { mutableListOf() }
            // When 128 changes are already waiting, the oldest is dropped to make room.
            if (queue.size >= MaxRanges) queue.removeAt(0)
            queue += CoreMemoryChange(id, ++sequence, frame, deltas.size.toLong(), deltas)
        }
    }

    fun clear() = synchronized(this) {
        rules.clear()
        watches.clear()
        pending.clear()
    }

    private fun read(ranges: List<CoreMemoryRange>): List<ByteArray> {
        // Between 1 and 128 ranges, at most 256 KiB in total, each inside a region; readBatch must
        // return exactly their combined length.
        require(ranges.size in 1..MaxRanges && ranges.sumOf { it.length } <= MaxBytes)
        ranges.forEach { check(it.spaceId, it.address, it.length, false) }
        val bytes = readBatch(IntArray(ranges.size) { ranges[it].address.toInt() }, IntArray(ranges.size) { ranges[it].length })
        kotlin.check(bytes.size == ranges.sumOf { it.length })
        var offset = 0
        // Splits the joined bytes by length: ranges of 4 and 2 bytes get bytes 0-3 and 4-5.
        return ranges.map { range -> bytes.copyOfRange(offset, offset + range.length).also { offset += range.length } }
    }

    /** Returns null when applied, or the index of the first differing entry, conditions first. */
    private fun patch(conditions: List<CoreMemoryCondition>, writes: List<CoreMemoryWrite>): Int? {
        require(conditions.size + writes.size in 1..MaxRanges)
        conditions.forEach { check(it.spaceId, it.address, it.expected.size, false) }
        writes.forEach { check(it.spaceId, it.address, it.data.size, true); require(it.expected.size == it.data.size) }
        val count = conditions.size + writes.size
        val addresses = IntArray(count)
        val kinds = IntArray(count)
        val lengths = IntArray(count)
        val offsets = IntArray(count)
        // data and expected grow in step, so offsets[i] indexes the entry's bytes in both arrays;
        // a condition writes its expected bytes into both.
        val data = java.io.ByteArrayOutputStream()
        val expected = java.io.ByteArrayOutputStream()
        conditions.forEachIndexed { index, condition ->
            addresses[index] = condition.address.toInt(); lengths[index] = condition.expected.size; offsets[index] = data.size()
            data.write(condition.expected); expected.write(condition.expected)
        }
        writes.forEachIndexed { at, write ->
            val index = conditions.size + at
            addresses[index] = write.address.toInt(); kinds[index] = 1; lengths[index] = write.data.size; offsets[index] = data.size()
            data.write(write.data); expected.write(write.expected)
        }
        require(data.size() <= MaxBytes)
        // One mask byte per data byte, every one set to 1.
        val mask = ByteArray(data.size()) { 1 }
        val result = patchBatch(addresses, kinds, data.toByteArray(), expected.toByteArray(), lengths, offsets, mask)
        // With two conditions and one write, a result of 2 means the write's expected bytes
        // differed, while 0 or 1 names a condition.
        return result.takeIf { it >= 0 }
    }

    private fun check(spaceId: String, address: Long, length: Int, write: Boolean) {
        require(spaceId == SpaceId && length > 0)
        // The range must fit inside one region: for iwram (start 0x0300_0000, length 0x8000) a
        // 4-byte access at 0x0300_7FFE ends at 0x0300_8002 and is refused. A write also needs a
        // writable region.
        require(space.regions.any { address >= it.start && address + length <= it.start + it.length && (!write || it.writable) })
    }

    private companion object {
        const val SpaceId = "gba"
        const val MaxRanges = 128
        const val MaxBytes = 256 * 1024
        const val MaxRuleBytes = 64 * 1024
    }
}

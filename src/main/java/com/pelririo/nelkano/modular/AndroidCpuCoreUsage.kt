package com.pelririo.nelkano.modular

import java.io.File
import kotlin.math.roundToInt

/**
 * Reports per-core CPU busy percentages, each computed from the change since an earlier reading,
 * so the first call returns null for every core.
 */
internal class AndroidCpuCoreUsage(
    fallbackCoreCount: Int,
    private val cpuDirectory: File = File("/sys/devices/system/cpu"),
    private val procStat: File = File("/proc/stat"),
    private val uptimeNanos: () -> Long = System::nanoTime
) {
    private companion object {
        const val idleWindowNanos = 3_000_000_000L
    }

    private data class CpuTime(val active: Long, val total: Long)
    private data class IdleSample(val time: Long, val idle: Map<Int, Long?>)

    private val cpuName = Regex("cpu(\\d+)")
    private val stateName = Regex("state\\d+")
    private val whitespace = Regex("\\s+")
    /**
     * Cores come from the sorted cpuN directory names; if the directory cannot be listed or has no
     * such entries, cores 0 until fallbackCoreCount are assumed.
     */
    private val cores = cpuDirectory
        .list()
        ?.mapNotNull(::coreNumber)
        ?.sorted()
        ?.takeIf(List<Int>::isNotEmpty)
        ?: (0..<fallbackCoreCount).toList()

    /**
     * Once /proc/stat yields no core lines it is never read again, and only cpuidle sampling is
     * used from then on.
     */
    private var procReadable = true
    private var previousCpu = emptyMap<Int, CpuTime>()
    private val idleHistory = ArrayDeque<IdleSample>()

    fun sample(): Map<Int, Int?> {
        if (procReadable) {
            val sampled = readProcStat()
            procReadable = sampled.isNotEmpty()
            if (procReadable) {
                // Cores that appear in /proc/stat but not in the directory listing are included
                // too.
                return (cores + sampled.keys)
                    .distinct()
                    .sorted()
                    .associateWith { core ->
                        val before = previousCpu[core]
                        val after = sampled[core]

                        if (before == null || after == null) {
                            null
                        } else {
                            usagePercent(after.active - before.active, after.total - before.total)
                        }
                    }
                    .also { previousCpu = sampled }
            }
        }

        // Without /proc/stat, usage is derived from cpuidle residency over a sliding window.
        val sampled = cores.associateWith(::readIdleMicros)
        val now = uptimeNanos()
        // The reference becomes the newest sample that is at least three seconds old. For example,
        // with samples at 0 s, 1 s, 2 s and 3.5 s and now at 4 s, the 0 s sample is dropped
        // because the 1 s one is already 3 s old, so the reference is the 1 s sample.
        while (idleHistory.size > 1 && now - idleHistory[1].time >= idleWindowNanos) idleHistory.removeFirst()
        val reference = idleHistory.firstOrNull()
        idleHistory.addLast(IdleSample(now, sampled))

        return cores.associateWith { core ->
            val before = reference?.idle?.get(core)
            val after = sampled[core]

            if (reference == null || before == null || after == null || after < before) {
                null
            } else {
                // Elapsed time is converted from nanoseconds to microseconds to match the idle
                // totals. For example, 3,000,000 µs elapsed with 2,400,000 µs idle leaves 600,000
                // active, giving 20 percent.
                val elapsed = (now - reference.time) / 1_000
                usagePercent((elapsed - (after - before)).coerceAtLeast(0), elapsed)
            }
        }
    }

    /**
     * Any read or parse exception yields an empty map, which sample() treats as /proc/stat being
     * unusable. Reading stops at the first line that does not start with "cpu".
     */
    private fun readProcStat(): Map<Int, CpuTime> = runCatching {
        procStat.bufferedReader().use { reader ->
            reader.lineSequence()
                .takeWhile { it.startsWith("cpu") }
                .mapNotNull { line ->
                    line.trim()
                        .split(whitespace, limit = 10)
                        .let { parts ->
                            val core = coreNumber(parts.first()) ?: return@mapNotNull null
                            // A non-numeric column among the first eight discards the whole line.
                            val values = parts
                                .drop(1)
                                .take(8)
                                .map { it.toLongOrNull() ?: return@mapNotNull null }

                            // For "cpu0 100 0 50 800 50", the total is 1000, the inactive time is
                            // 850 and the active time is 150.
                            if (values.size < 4 || values.any { it < 0 }) null else {
                                val total = values.sum()
                                // Idle and iowait columns count as inactive time.
                                core to CpuTime(total - (values[3] + (values.getOrNull(4) ?: 0)), total)
                            }
                        }
                }
                .toMap()
        }
    }.getOrDefault(emptyMap())

    private fun readIdleMicros(core: Int): Long? {
        val directory = File(cpuDirectory, "cpu$core")
        // An unreadable online file gives null, so the core still counts as online; only an
        // explicit 0 skips it.
        if (readCounter(File(directory, "online")) == 0L) return null
        val states = File(directory, "cpuidle")
            .listFiles { file -> stateName.matches(file.name) }
            ?.takeIf(Array<File>::isNotEmpty)
            ?: return null

        // A single unreadable state time makes the whole core null.
        return states.sumOf { readCounter(File(it, "time")) ?: return null }
    }

    private fun coreNumber(value: String) = cpuName.matchEntire(value)?.groupValues?.get(1)?.toIntOrNull()

    private fun readCounter(file: File) = runCatching {
        file.useLines { lines -> lines.firstOrNull()?.trim()?.toLongOrNull()?.takeIf { it >= 0 } }
    }.getOrNull()

    /**
     * Rounds to the nearest percent, so 1 of 3 gives 33; a total of zero or less, or an active
     * value outside 0..total, gives null.
     */
    private fun usagePercent(active: Long, total: Long) = if (total <= 0 || active !in 0..total) {
        null
    } else {
        (active * 100.0 / total).roundToInt()
    }
}

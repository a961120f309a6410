package com.pelririo.nelkano.modular

import android.os.Build
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * GPU util via sysfs (Adreno kgsl, MediaTek ged) plus, on MediaTek, the GPU load via a
 * best-effort JNI read. Use the first source returning a sample in 0..100; prefer the
 * busy percentage file, then the busy/total time pair. The working source is kept
 * while it keeps returning values; when no source answers, probing is retried at
 * most every 30 seconds. Failed reads return null instead of throwing.
 */
internal class AndroidGpuLoad {
    /**
     * Held in one field so the identity check in sample() can recognise the ged source; a fresh
     * ::readGed reference would not compare equal.
     */
    private val ged = ::readGed
    private val mediaTek =
        Build.HARDWARE.startsWith("mt", ignoreCase = true) ||
            (Build.VERSION.SDK_INT >= 31 &&
                Build.SOC_MANUFACTURER.equals("MediaTek", ignoreCase = true))
    // Lazy so the native library is only loaded once a MediaTek device asks for it.
    private val nativeReady by lazy {
        try {
            System.loadLibrary("nelkano_gpu_metrics")
            true
        } catch (_: UnsatisfiedLinkError) {
            false
        }
    }

    // The source that last returned a value, and when sources were last probed
    // (a device with no source is reprobed every 30 seconds rather than disabled).
    private var selected: (() -> Int?)? = null
    private var lastProbe: Long? = null

    suspend fun sample(now: Long): Int? {
        selected?.let {
            it()?.let { value ->
                return if (it === ged) confirmGedLoad(value, ged) else value
            }
        }
        selected = null
        // Sets no source and throttles probing: with no working source, probes run at most once
        // per 30 seconds and other calls return null.
        lastProbe?.let { if (now - it < 30_000) return null }
        lastProbe = now
        // Order matters: for each GPU family, the busy percentage file comes before the busy/total
        // pair.
        for (counter in counters) {
            counter.read()?.let { value ->
                selected = counter::read
                return value
            }
        }
        // The native MediaTek read is tried only after every sysfs file has failed.
        val value = ged() ?: return null
        selected = ged
        return confirmGedLoad(value, ged)
    }

    internal fun readGed(): Int? {
        if (!mediaTek || !nativeReady) return null
        // The native value is dropped unless it lies in 0..100.
        return readMediaTekGpuLoad().takeIf { it in 0..100 }
    }

    private external fun readMediaTekGpuLoad(): Int

    private class Counter(private val path: String, private val parse: (String) -> Int?) {
        /**
         * Any failure (missing file, denied access, empty line) becomes null, so the next source
         * is tried.
         */
        fun read(): Int? = try {
            File(path).bufferedReader().use { it.readLine()?.let(parse) }
        } catch (_: Throwable) {
            null
        }
    }

    private companion object {
        private val whitespace = Regex("\\s+")
        private val counters = listOf(
            Counter("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage", ::percentage),
            Counter("/sys/class/kgsl/kgsl-3d0/gpubusy", ::kgslTimes),
            Counter("/sys/module/ged/parameters/gpu_loading", ::percentage),
            Counter("/sys/kernel/ged/hal/gpu_utilization", ::mtkUtilization),
            Counter("/proc/ged/hal/gpu_utilization", ::mtkUtilization),
            Counter(
                "/sys/devices/platform/soc/13000000.mali/gpu_utilization",
                ::mtkUtilization,
            ),
        )

        fun percentage(value: String): Int? =
            value.trim().removeSuffix("%").trim().toIntOrNull()
                ?.takeIf { it in 0..100 }

        fun kgslTimes(value: String): Int? {
            val parts = value.trim().split(whitespace)
            if (parts.size != 2) return null
            val busy = parts[0].toLongOrNull() ?: return null
            val total = parts[1].toLongOrNull() ?: return null
            // Needs total > 0 and 0 <= busy <= total; for example "250 1000" gives 25.
            if (total <= 0 || busy !in 0..total) return null
            return (busy * 100.0 / total).roundToInt()
        }

        fun mtkUtilization(value: String): Int? {
            val parts = value.trim().split(whitespace)
            // Needs 3 or 4 fields, each a percentage in 0..100; only the first is returned, so "40
            // 30 20" gives 40.
            if (parts.size !in 3..4 || parts.any { percentage(it) == null }) return null
            return percentage(parts.first())
        }
    }
}

/**
 * Zero utilization can be a transient phase between graphics work, so it is
 * rechecked before being shown. Zero is kept only if a later read also returns
 * a non-positive value; otherwise null is returned.
 */
internal suspend fun confirmGedLoad(initial: Int, read: () -> Int?): Int? {
    if (initial != 0) return initial
    var sawZero = false
    // Up to three rereads 150 ms apart, about 450 ms in all.
    repeat(3) {
        delay(150)
        read()?.let {
            if (it > 0) return it
            sawZero = true
        }
    }
    // Null rereads do not count as zero.
    return if (sawZero) 0 else null
}

@file:JvmName("AndroidGpuLoadKt")

package com.pelririo.nelkano.modular

import kotlinx.coroutines.delay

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

/*
 * Callers pass the emulated nanoseconds advanced since the previous call plus a host timestamp.
 * The result stays null until the first window closes and then repeats the last percentage until
 * the next window closes.
 */
package com.pelririo.nelkano.application

// Reports emulated time as a percentage of host time, measured over windows of
// at least one second. Invalid or inconsistent samples restart the window.
class EmulationSpeedMeter {
    private var startNanos: Long? = null
    private var lastNanos: Long? = null
    private var guestNanos = 0L
    private var percent: Double? = null

    fun reset() {
        startNanos = null
        lastNanos = null
        guestNanos = 0
        percent = null
    }

    fun sample(emulatedNanos: Long?, hostNanos: Long): Double? {
        if (emulatedNanos == null || emulatedNanos < 0) {
            reset(); return null
        }
        val start = startNanos
        if (start == null) return anchor(hostNanos)
        val elapsed = hostNanos - start
        val previous = checkNotNull(lastNanos)
        // Host time moving backward, or a guest total that would overflow, re-anchors the window
        // at this sample.
        if (hostNanos < previous || elapsed < 0 || emulatedNanos > Long.MAX_VALUE - guestNanos) return anchor(hostNanos)
        lastNanos = hostNanos
        guestNanos += emulatedNanos
        if (elapsed >= 1_000_000_000L) {
            // For example, 1.2e9 guest nanoseconds over 1.0e9 host nanoseconds gives 120.0.
            percent = guestNanos.toDouble() / elapsed * 100.0
            startNanos = hostNanos
            guestNanos = 0
        }
        return percent
    }

    private fun anchor(hostNanos: Long): Double? { reset(); startNanos = hostNanos; lastNanos = hostNanos; return null }
}

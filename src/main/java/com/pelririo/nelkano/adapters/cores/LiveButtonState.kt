/*
 * Tracks held buttons as a 64-bit mask and latches presses, so a tap released before the next
 * sample is still seen once. Callers update, then sample, then frameCompleted.
 */
package com.pelririo.nelkano.adapters.cores

/** Current controller levels plus edges that must reach the next emulator sample. */
internal class LiveButtonState {
    private var held = 0L
    private var unsampledPresses = 0L

    fun update(bit: Int, pressed: Boolean) {
        require(bit in 0..63)
        val mask = 1L shl bit
        if (pressed) {
            // Only a released-to-pressed transition latches; repeated press events while held add
            // nothing.
            if (held and mask == 0L) unsampledPresses = unsampledPresses or mask
            held = held or mask
        } else held = held and mask.inv()
    }

    /**
     * For example, pressing and releasing bit 3 between frames leaves held at 0, but this returns
     * 8 until frameCompleted.
     */
    fun sample(): Long = held or unsampledPresses
    fun frameCompleted() { unsampledPresses = 0L }
    fun clear() { held = 0L; unsampledPresses = 0L }
}

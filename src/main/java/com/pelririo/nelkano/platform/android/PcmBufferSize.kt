/*
 * Sizes an AudioTrack buffer for 16-bit PCM to at least the platform minimum and about 100 ms of
 * audio, rounded up to a whole frame.
 */
package com.pelririo.nelkano.platform.android

internal fun pcmBufferSizeBytes(minimumBytes: Int, sampleRate: Int, channels: Int): Int {
    if (minimumBytes <= 0) {
        throw IllegalArgumentException("AudioTrack rejected the PCM format: $minimumBytes")
    }
    require(sampleRate in 8_000..192_000 && channels in 1..2)
    val frameBytes = channels * Short.SIZE_BYTES
    // For example, 44100 Hz stereo gives (44100+9)/10 = 4410 frames × 4 = 17640 bytes.
    val oneHundredMillisecondsBytes = (sampleRate + 9) / 10 * frameBytes
    val desired = maxOf(minimumBytes.toLong(), oneHundredMillisecondsBytes.toLong())
    // For example, with 4-byte frames a desired size of 17641 rounds up to 17644.
    val framed = (desired + frameBytes - 1L) / frameBytes * frameBytes
    if (framed > Int.MAX_VALUE.toLong()) {
        throw IllegalArgumentException("PCM buffer size overflow")
    }
    return framed.toInt()
}

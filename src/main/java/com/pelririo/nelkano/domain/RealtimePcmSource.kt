package com.pelririo.nelkano.domain

/**
 * A live PCM producer described by its rate and channel count.
 */
interface RealtimePcmSource {
    val sampleRate: Int
    val channels: Int

    /**
     * Devuelve los bytes PCM de [frameCount] frames.
     */
    fun read(frameCount: Int): ByteArray
}

package com.pelririo.nelkano.domain

interface MicrophoneCapture {
    fun close()

    /**
     * Fills bytes[offset, offset + length) and returns the count written.
     */
    fun read(bytes: ByteArray, offset: Int, length: Int): Int
}

package com.pelririo.nelkano.domain

interface MicrophoneCapture {
    fun close()

    /**
     * Fills bytes[offset, offset + length) and returns the count written.
     */
    fun read(bytes: ByteArray, offset: Int, length: Int): Int

    /**
     * Reads a whole block of length bytes, waiting until it is full.
     */
    fun read(length: Int): ByteArray {
        val bytes = ByteArray(length)
        var filled = 0
        while (filled < length) {
            val read = read(bytes, filled, length - filled)
            check(read >= 0) { "microphone-read-failed" }
            filled += read
        }
        return bytes
    }
}

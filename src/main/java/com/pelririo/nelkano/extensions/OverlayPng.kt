/*
 * Checks a Base64 PNG overlay and rebuilds it from only the IHDR, PLTE, tRNS, IDAT and IEND
 * chunks. sanitize checks the signature and header dimensions first. It then walks the chunks in
 * order and uses header, data and terminal flags to enforce their sequence, dropping
 * lowercase-initial chunks. Anything malformed, out of order, or an unknown chunk with an
 * uppercase first letter throws IllegalArgumentException.
 */
package com.pelririo.nelkano.extensions

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Base64

object OverlayPng {
    fun sanitize(encoded: String): String {
        require(encoded.length <= 32_768) { "overlay-image-limit" }
        val source = Base64.getDecoder().decode(encoded)
        val signature = byteArrayOf(
            0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
        )
        // 33 bytes is the signature plus one full header chunk: 8 + 4 length + 4 type + 13 data +
        // 4 CRC.
        require(source.size >= 33 && source.copyOfRange(0, 8).contentEquals(signature)) {
            "overlay-image-not-png"
        }
        require(integerAt(source, 8) == 13 && String(source, 12, 4, Charsets.US_ASCII) == "IHDR")
        val width = integerAt(source, 16)
        val height = integerAt(source, 20)
        // Byte 24 is the first header data byte after width and height and must equal 8.
        require(width in 1..256 && height in 1..256 && width * height <= 65_536 &&
            source[24].toInt() == 8
        ) { "overlay-image-dimensions" }

        val sanitized = ByteArrayOutputStream(source.size).apply { write(signature) }
        var offset = 8
        var header = false
        var data = false
        var terminal = false
        while (offset + 12 <= source.size) {
            val length = integerAt(source, offset)
            // The Long sum keeps a large declared length from wrapping past the bounds check; each
            // chunk spans 12 + length bytes for length, type and CRC.
            require(length >= 0 && offset + 12L + length <= source.size)
            val type = String(source, offset + 4, 4, Charsets.US_ASCII)
            when (type) {
                "IHDR" -> {
                    require(!header && offset == 8 && length == 13)
                    header = true
                }
                "PLTE" -> require(header && !data && length in 3..768 && length % 3 == 0)
                "IDAT" -> {
                    require(header && !terminal)
                    data = true
                }
                "IEND" -> {
                    require(data && length == 0)
                    terminal = true
                }
                "tRNS" -> require(header && !data && length <= 256)
                else -> require(type.length == 4 && type[0].isLowerCase()) {
                    "overlay-image-critical-chunk"
                }
            }
            if (type in setOf("IHDR", "PLTE", "tRNS", "IDAT", "IEND")) {
                // CRC bytes are copied unchanged and are not recomputed or checked here.
                sanitized.write(source, offset, 12 + length)
            }
            offset += 12 + length
            if (terminal) break
        }
        // Input ending before IEND, or carrying bytes after it, is rejected.
        require(terminal && offset == source.size) { "overlay-image-incomplete" }
        return Base64.getEncoder().encodeToString(sanitized.toByteArray())
    }

    private fun integerAt(source: ByteArray, at: Int): Int {
        require(at >= 0 && at + 4 <= source.size)
        // Reads four bytes big-endian as a signed Int, so values above 0x7fffffff come out
        // negative and fail the length check.
        return ByteBuffer.wrap(source, at, 4).int
    }
}

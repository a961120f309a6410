/*
 * Checks a Base64 JPEG overlay and re-encodes a copy that keeps only allowed segments, while input
 * starting with the fixed prefix checked first goes to OverlayPng instead. sanitize walks the
 * marker segments in order and checks each header. It copies allowed segments into a buffer and,
 * after each scan segment, skips past the entropy-coded data to the next marker. Any malformed or
 * disallowed structure throws IllegalArgumentException through require.
 */
package com.pelririo.nelkano.extensions

import java.io.ByteArrayOutputStream
import java.util.Base64

object OverlayImage {
    fun sanitize(encoded: String): String {
        if (encoded.startsWith("iVBORw0KGgo")) return OverlayPng.sanitize(encoded)
        // The limit counts Base64 characters, so at most 32,768 / 4 * 3 = 24,576 decoded bytes
        // reach the parser.
        require(encoded.length <= 32_768) { "overlay-image-limit" }
        val source = Base64.getDecoder().decode(encoded)
        // Needs at least four bytes and the two-byte start marker; only those two bytes are copied
        // before the loop begins at offset 2.
        require(source.size >= 4 && source[0].u() == 0xff && source[1].u() == 0xd8) {
            "overlay-image-format"
        }
        val safe = ByteArrayOutputStream(source.size).apply { write(source, 0, 2) }
        var offset = 2
        var seenBaseline = false
        var scanCount = 0
        while (offset < source.size) {
            require(source[offset].u() == 0xff) { "overlay-jpeg-marker" }
            var marker = offset + 1
            // Repeated 0xff fill bytes are skipped to reach the code byte, but the copy below
            // starts at offset, so they stay in the output.
            while (marker < source.size && source[marker].u() == 0xff) marker += 1
            require(marker < source.size)
            val code = source[marker].u()
            marker += 1
            if (code == 0xd9) {
                // Code 0xd9 is accepted only after one frame header and at least one scan, and
                // only as the final byte, so trailing data is rejected.
                require(seenBaseline && scanCount > 0 && marker == source.size)
                safe.write(0xff)
                safe.write(0xd9)
                return Base64.getEncoder().encodeToString(safe.toByteArray())
            }
            require(marker + 2 <= source.size)
            // The big-endian segment length counts its own two length bytes, hence the minimum of
            // 2.
            val segmentLength = word(source, marker)
            require(segmentLength >= 2 && marker + segmentLength <= source.size) {
                "overlay-jpeg-size"
            }
            val frame = code in setOf(0xc0, 0xc2)
            if (frame) {
                // Only one frame header is allowed, and its first byte after the length must be 8;
                // the following bytes 0x00 0x10 0x00 0x20 give height 16 and width 32.
                require(!seenBaseline && segmentLength >= 8 && source[marker + 2].u() == 8)
                seenBaseline = true
                val height = word(source, marker + 3)
                val width = word(source, marker + 5)
                // For example, 256 x 256 = 65,536 passes, while 257 x 1 fails the per-side range.
                require(width in 1..256 && height in 1..256 && width * height <= 65_536) {
                    "overlay-image-dimensions"
                }
                val components = source[marker + 7].u()
                require(components in setOf(1, 3))
            }
            // APPn and comment segments are dropped from the output
            val stateful = code in 0xe0..0xef || code == 0xfe
            val safeSegment = stateful || code in setOf(0xc0, 0xc2, 0xc4, 0xdb)
            require(safeSegment || code in setOf(0xda, 0xdd)) { "overlay-jpeg-marker" }
            // The copied span runs from the first 0xff through the whole segment, covering fill
            // bytes, code, length and payload.
            if (!stateful) safe.write(source, offset, marker + segmentLength - offset)
            marker += segmentLength
            offset = marker
            if (code == 0xda) {
                require(seenBaseline && scanCount < 32)
                scanCount += 1
                // Copy entropy-coded data up to the next marker, skipping stuffed bytes and restart markers
                while (marker < source.size) {
                    if (source[marker].u() != 0xff) {
                        marker += 1
                        continue
                    }
                    require(marker + 1 < source.size)
                    val scanned = source[marker + 1].u()
                    if (scanned == 0x00 || scanned in 0xd0..0xd7) {
                        marker += 2
                        continue
                    }
                    break
                }
                // The loop stops at an 0xff followed by any other byte and leaves offset on that
                // marker for the next pass; running off the end exits the outer loop and throws.
                safe.write(source, offset, marker - offset)
                offset = marker
            }
        }
        // Reached when the input ends without the 0xd9 code.
        throw IllegalArgumentException("overlay-jpeg-incomplete")
    }

    private fun Byte.u() = toInt() and 0xff
    /**
     * Reads a big-endian unsigned 16-bit value; bytes 0x01 0x00 give 256.
     */
    private fun word(s: ByteArray, i: Int) = (s[i].u() shl 8) or s[i + 1].u()
}

/*
 * Maps a bus address range to a byte offset inside a serialized GBA state blob. It checks a header
 * value and a revision from 16 to 29, then skips two length-prefixed sections. It then adds fixed
 * offsets to reach the copy of one of two memory windows. Any range outside those windows, or one
 * reaching past the end of the blob, fails with an exception instead of returning an offset.
 */
package com.pelririo.nelkano.adapters.cores

object GbaStateRam {
    fun offset(state: ByteArray, address: Int, length: Int): Int {
        require(state.u32(0) == 0x4153_4247L)
        val revision = state.u32(4).toInt()
        require(revision >= 16 && revision < 30)
        var cursor = 8

        // Two length-prefixed sections precede the fixed-size block.
        repeat(2) {
            val declared = state.u32(cursor).toInt()
            require(declared >= 0 && declared <= 1_048_576)
            // Each section is a 4-byte length followed by its payload, so the cursor moves past
            // both the prefix and the declared bytes.
            cursor += declared + 4
        }
        // Revision 27 and later store three more bytes before the RAM blocks.
        val base = cursor + if (revision >= 27) 318 else 315
        val workRam = base + 16424

        // For example, address 0x0200_0010 with length 4 maps to workRam + 0x10; the Long sum
        // keeps a large length from wrapping past the window end.
        val destination = if (address >= 0x0200_0000 && address.toLong() + length <= 0x0204_0000L) {
            workRam + address - 0x0200_0000
        } else {
            // Addresses in neither window fail here with an IllegalStateException, while the other
            // checks in this method throw IllegalArgumentException.
            check(address >= 0x0300_0000 && address.toLong() + length <= 0x0300_8000L) {
                "memory-region-denied"
            }
            base + 278568 + address - 0x0300_0000
        }
        // The final check keeps the caller's slice inside the blob even when the skipped sections
        // declared large sizes.
        require(length >= 0 && destination >= 0 && destination.toLong() + length <= state.size)
        return destination
    }

    /**
     * Reads four bytes as an unsigned little-endian value; returning a Long keeps values at or
     * above 2^31 positive.
     */
    private fun ByteArray.u32(at: Int): Long {
        require(at >= 0 && at + 4 <= size)
        return ((this[at].toLong() and 0xffL) or
            ((this[at + 1].toLong() and 0xffL) shl 8) or
            ((this[at + 2].toLong() and 0xffL) shl 16) or
            ((this[at + 3].toLong() and 0xffL) shl 24))
    }
}

/*
 * Packs the two PS1 memory cards into one checksummed blob and unpacks it again; Ps1Backend
 * decodes it at startup and encodes it for battery saves.
 */
package com.pelririo.nelkano.adapters.cores

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/**
 * Two-card container: an 8-byte magic, a little-endian CRC32 per card, then
 * both cards. A single raw card is also accepted when decoding, and `null`
 * decodes to two absent cards.
 */
internal object Ps1PersistentCards {
    private val magic = "PS1CARD2".toByteArray(Charsets.US_ASCII)
    /**
     * Every card image must be exactly this many bytes.
     */
    private const val CARD_SIZE = 131_072

    fun encode(first: ByteArray, second: ByteArray): ByteArray {
        require(first.size == CARD_SIZE && second.size == CARD_SIZE)
        // The 16-byte header holds the magic and two checksums, so a bundle is 262,160 bytes.
        val output = ByteBuffer.allocate(16 + CARD_SIZE * 2).order(ByteOrder.LITTLE_ENDIAN)
        output.put(magic)
        // CRC32 gives an unsigned 32-bit value as a Long; toInt keeps its low 32 bits, the same
        // form decode compares against.
        output.putInt(CRC32().apply { update(first) }.value.toInt())
        output.putInt(CRC32().apply { update(second) }.value.toInt())
        output.put(first)
        output.put(second)
        return output.array()
    }

    fun decode(bytes: ByteArray?): List<ByteArray?> {
        if (bytes == null) return listOf(null, null)
        // The copy keeps the returned card from sharing the caller's array.
        if (bytes.size == CARD_SIZE) return listOf(bytes.copyOf(), null)
        // Any other length or a wrong magic is rejected with IllegalArgumentException.
        require(bytes.size == 16 + CARD_SIZE * 2 && bytes.copyOfRange(0, magic.size).contentEquals(magic)) { "Invalid PS1 card bundle" }
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return (0..1).map { index ->
            val start = 16 + index * CARD_SIZE
            val card = bytes.copyOfRange(start, start + CARD_SIZE)
            val crc = CRC32().apply { update(card) }.value.toInt()
            // Checksums sit at offsets 8 and 12; card data starts at 16 and 131,088.
            require(crc == header.getInt(8 + index * 4)) { "PS1 card checksum mismatch" }
            card
        }
    }
}

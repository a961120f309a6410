/*
 * Wraps save-state bytes for external engines behind a header made of a fixed magic, then the
 * engine id and the state and storage compatibility ids, each written as a 4-byte little-endian
 * length followed by UTF-8. Builtin or null bindings pass bytes through unchanged. On decode, such
 * builtin data must not start with the magic. For external bindings, decode requires all three
 * header strings to equal the binding's values.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreBinding

object EngineSaveEnvelope {
    private val magic =
        "NELKANO-ENGINE-SAVE\u0000\u0001".encodeToByteArray()
    /**
     * Magic, plus 12 bytes for three length prefixes, plus three 512-byte fields, plus a 128 MiB
     * payload and the module envelope overhead.
     */
    val maximumStoredStateBytes: Int
        get() =
            magic.size + 12 + 512 * 3 + 128 * 1024 * 1024 + ModuleSaveEnvelope.maximumOverheadBytes

    fun encode(
        bytes: ByteArray,
        binding: CoreBinding?,
    ): ByteArray {
        if (binding?.external != true) return bytes
        val fields =
            listOf(
                binding.engineId,
                binding.stateCompatibilityId,
                binding.storageCompatibilityId,
            ).map { it.encodeToByteArray().also { encoded -> require(encoded.size in 1..512) } }
        val output =
            ByteArray(
                magic.size + 12 + fields.sumOf(ByteArray::size) +
                    bytes.size,
            )
        magic.copyInto(output)
        var offset = magic.size
        fields.forEach { field ->
            for (shift in 0..24 step 8) {
                output[offset++] = (field.size ushr shift).toByte()
            }
            field.copyInto(
                output,
                offset,
            )
            offset += field.size
        }
        bytes.copyInto(output, offset)
        return output
    }

    fun decode(
        bytes: ByteArray,
        binding: CoreBinding?,
    ): ByteArray {
        val hasMagic =
            bytes.size >= magic.size &&
                magic.indices.all { bytes[it] == magic[it] }
        if (binding?.external != true) {
            require(!hasMagic) { "external-state-in-builtin-namespace" }
            return bytes
        }
        require(hasMagic) { "engine-state-provenance-missing" }
        var offset = magic.size

        fun readText(): String {
            require(offset + 4 <= bytes.size)
            // Reassembles the four little-endian bytes, masking each with 255 so negative bytes do
            // not sign-extend.
            val length =
                (0..24 step 8).fold(0) { acc, shift ->
                    acc or ((bytes[offset++].toInt() and 255) shl shift)
                }
            require(length in 1..512 && offset + length <= bytes.size)
            val result =
                bytes
                    .copyOfRange(offset, offset + length)
                    .decodeToString(throwOnInvalidSequence = true)
            offset += length
            return result
        }
        // The three reads run in write order; && stops at the first mismatch.
        require(
            readText() == binding.engineId &&
                readText() == binding.stateCompatibilityId &&
                readText() == binding.storageCompatibilityId,
        ) {
            "engine-state-incompatible"
        }
        return bytes.copyOfRange(offset, bytes.size)
    }
}

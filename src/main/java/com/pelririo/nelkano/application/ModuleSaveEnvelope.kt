package com.pelririo.nelkano.application

/**
 * The save envelope: wraps save bytes with a header listing owner ids and, per owner, a
 * fresh-replacement marker. Bytes without the envelope decode unchanged with no owners.
 */
internal object ModuleSaveEnvelope {
    // Binary format: prefix + header length + owner count + owner records + payload bytes.
    private const val MaxHeaderBytes = 16_548
    private const val MaxOwners = 32
    private const val MaxOwnerBytes = 512

    // Version 2 carries an explicit fresh-replacement marker per owner. Version 1 can still be
    // decoded.
    private val magic = "NELKANO-MODULE-SAVE\u0000\u0002".encodeToByteArray()
    /**
     * Most bytes the envelope can add in front of the payload: magic, header length field and the
     * largest allowed header.
     */
    val maximumOverheadBytes: Int get() = magic.size + 4 + MaxHeaderBytes

    data class Decoded(
        val bytes: ByteArray,
        val owners: Set<String>,
        /**
         * The owners that carry a fresh replacement marker. Empty for version 1 documents,
         * which have no marker.
         */
        val fresh: Set<String> = emptySet(),
    )

    /** Encodes [bytes] with its carry set. [fresh] must be a subset of [owners]. */
    fun encode(bytes: ByteArray, owners: Set<String>, fresh: Set<String> = emptySet()): ByteArray {
        /**
         * With no owners the bytes are returned unwrapped, which decode reads back as an empty
         * owner set.
         */
        if (owners.isEmpty()) return bytes
        require(owners.size <= MaxOwners && owners.containsAll(fresh))
        /**
         * Sorting makes the encoding depend only on the owner set, not on its iteration order.
         */
        val records = owners.sorted().map { owner ->
            owner.encodeToByteArray().also { require(it.size in 1..MaxOwnerBytes) }
        }
        /**
         * Header counts the owner-count int plus, per owner, a length int, one flag byte and the
         * name bytes; two owners of 5 and 7 bytes give 4 + 10 + 12 = 26.
         */
        val header = records.sumOf { it.size + 1 + Int.SIZE_BYTES } + Int.SIZE_BYTES
        return ByteArray(magic.size + Int.SIZE_BYTES + header + bytes.size).also { out ->
            magic.copyInto(out)
            var pos = magic.size
            fun putInt(value: Int) {
                // Ints are written little-endian, lowest byte first, matching getInt in decode.
                repeat(Int.SIZE_BYTES) { i ->
                    out[pos++] = (value ushr (i * Byte.SIZE_BITS)).toByte()
                }
            }
            putInt(header)
            putInt(records.size)
            records.forEach { owner ->
                putInt(owner.size)
                out[pos++] = if (owner.decodeToString() in fresh) 1 else 0
                owner.copyInto(out, pos)
                pos += owner.size
            }
            bytes.copyInto(out, pos)
        }
    }

    /** Decodes [bytes] if wrapped; otherwise returns them unchanged with an empty owner set. */
    fun decode(bytes: ByteArray): Decoded {
        // The last magic byte is the version, so only the bytes before it are compared.
        if (bytes.size < magic.size || (0 until magic.lastIndex).any { bytes[it] != magic[it] }) {
            return Decoded(bytes, emptySet())
        }
        val version = bytes[magic.lastIndex].toInt()
        // A matching prefix with an unknown version fails instead of being treated as unwrapped
        // bytes.
        require(version in 1..2) { "unsupported-module-save-version" }
        var pos = magic.size
        fun getInt(): Int {
            require(pos + Int.SIZE_BYTES <= bytes.size) { "invalid-module-save" }
            var value = 0
            repeat(Int.SIZE_BYTES) { i -> value = value or ((bytes[pos++].toInt() and 0xff) shl (i * Byte.SIZE_BITS)) }
            return value
        }
        val header = getInt()
        require(header in Int.SIZE_BYTES..MaxHeaderBytes && pos + header <= bytes.size) { "invalid-module-save" }
        val bodyStart = pos + header
        val count = getInt()
        require(count in 1..MaxOwners) { "invalid-module-save" }
        val owners = linkedSetOf<String>()
        val fresh = linkedSetOf<String>()
        repeat(count) {
            val size = getInt()
            // Each record must end at or before the body start, counting the one flag byte that
            // only version 2 writes after the length.
            require(size in 1..MaxOwnerBytes && pos + size + (if (version == 2) 1 else 0) <= bodyStart) { "invalid-module-save" }
            val flag = if (version == 2) bytes[pos++].toInt() else 0
            require(flag in 0..1) { "invalid-module-save" }
            val owner = bytes.copyOfRange(pos, pos + size).decodeToString(throwOnInvalidSequence = true)
            pos += size
            // An owner must contain '@' and appear only once; a repeated owner makes the whole
            // document invalid.
            require('@' in owner && owners.add(owner)) { "invalid-module-save" }
            if (flag == 1) fresh.add(owner)
        }
        // The header length must match the records exactly, so stray bytes between records and
        // payload are rejected.
        require(pos == bodyStart) { "invalid-module-save" }
        return Decoded(bytes.copyOfRange(bodyStart, bytes.size), owners, fresh)
    }
}

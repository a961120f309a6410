/*
 * Validates a serialized CHIP-8 timeline state by reading it in order as big-endian ints and
 * unsigned bytes. A require fails with IllegalArgumentException at the first wrong magic, version,
 * length prefix or out-of-range value.
 */
package com.pelririo.nelkano.adapters.cores

import java.io.ByteArrayInputStream
import java.io.DataInputStream

fun validateChip8TimelineState(bytes: ByteArray) {
    // Exact size is 8 header + 4100 memory + 2052 flag bytes + 20 flag bytes + 12 + 68 + 68 + 12
    // bytes of ints = 6340. This also guarantees the later reads never run short.
    require(bytes.size == 6_340) { "timeline-state-invalid" }
    DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        require(input.readInt() == 0x4E_43_38_53 && input.readInt() == 2)
        require(input.readInt() == 4_096)
        require(input.skipBytes(4_096) == 4_096)
        require(input.readInt() == 2_048)
        repeat(2_048) {
            val value = input.readUnsignedByte()
            require(value in 0..1)
        }
        require(input.readInt() == 16)
        repeat(16) { require(input.readUnsignedByte() in 0..1) }
        require(input.readInt() in 0 until 4_096) // PC.
        require(input.readInt() in 0..16) // Stack pointer.
        require(input.readInt() in 0 until 4_096) // Index register.
        require(input.readInt() == 16)
        repeat(16) { require(input.readInt() in 0..255) }
        require(input.readInt() == 16)
        repeat(16) { require(input.readInt() in 0 until 4_096) }
        input.readInt() // Unchecked field.
        require(input.readInt() in 0..255) // Delay timer.
        require(input.readInt() in 0..255) // Sound timer.
        // Confirms the layout consumed the whole array.
        require(input.available() == 0)
    }
}

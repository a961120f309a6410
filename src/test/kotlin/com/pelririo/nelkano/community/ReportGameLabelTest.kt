/*
 * Checks that ReportGameLabel.resolve reads a game's label from the NAME chunk of a UNIF image,
 * and gives UNTITLED for an image that starts with "NES". Both images are written in turn to one
 * temporary file.
 */
package com.pelririo.nelkano.community

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test

class ReportGameLabelTest {
    @Test
    fun unifRomGivesItsNameChunkAndInesGivesNone() {
        val name = "Aventura\u0000".toByteArray()
        // 32-byte header, then one chunk: the tag, a little-endian length (9), and the
        // NUL-terminated name. resolve returns the name without its NUL.
        val unif = ByteBuffer.allocate(32 + 8 + name.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("UNIF".toByteArray()).position(32)
            .put("NAME".toByteArray()).putInt(name.size).put(name).array()
        val rom = File.createTempFile("label", ".unf").apply { deleteOnExit(); writeBytes(unif) }
        assertEquals("Aventura", ReportGameLabel.resolve("NES", rom.path, null, null))

        // writeBytes replaces the whole file, so the second call sees only these 16404 bytes.
        rom.writeBytes(byteArrayOf('N'.code.toByte(), 'E'.code.toByte(), 'S'.code.toByte(), 0x1A) + ByteArray(16400))
        assertEquals(ReportGameLabel.UNTITLED, ReportGameLabel.resolve("NES", rom.path, null, null))
    }
}

/*
 * Finds a PlayStation disc's serial by scanning the start of the image file for the boot line that
 * SYSTEM.CNF holds.
 */
package com.pelririo.nelkano.adapters.cores

import java.io.File

/** Labels that error reports take from the game content itself. */
object CoreReportLabels {
    /** SYSTEM.CNF names the boot executable, whose name is the disc serial ("BOOT = cdrom:\SLUS_012.34;1"). */
    private val bootLine = Regex("""BOOT\s*=\s*cdrom:\\?([A-Za-z]{4}[_-]\d{3}\.?\d{2})""")

    /**
     * The serial of the PlayStation disc image at [path], or "" when it has none. Only the start
     * of the image is read: SYSTEM.CNF sits in the first sectors of the data track.
     */
    fun ps1Serial(path: String): String {
        val file = File(path)
        if (!file.isFile) return ""
        // At most 4 MiB is read and a smaller image is read whole, so an empty file just yields no
        // match and "".
        val head = ByteArray(minOf(file.length(), 4L * 1024 * 1024).toInt())
        val read = file.inputStream().use { input ->
            var total = 0
            while (total < head.size) {
                val count = input.read(head, total, head.size - total)
                if (count < 0) break
                total += count
            }
            total
        }
        // ISO-8859-1 maps each byte to exactly one char, so any binary data decodes without error
        // and the regex sees the raw bytes.
        return bootLine.find(String(head, 0, read, Charsets.ISO_8859_1))?.groupValues?.get(1).orEmpty()
    }
}

/*
 * Picks a system id for a game image from bytes fetched through read(offset, length). Fixed
 * signatures in the first 512 bytes are checked first. Then, if the fallback is ps1 or some system
 * declares a disc probe for it, the image is parsed as an ISO 9660 volume and its root directory
 * records are scanned. Any short or malformed data returns the fallback.
 */
package com.pelririo.nelkano.domain

object GameImageProbe {
    fun detect(fallback: String, systems: List<NativeSystemDescriptor> = emptyList(), read: (Long, Int) -> ByteArray): String {
        val cartridge = read(0L, 512)
        if (cartridge.size >= 260 && cartridge.copyOfRange(256, 260).decodeToString() == "SEGA") return "md"
        if (cartridge.size >= 32 && cartridge.sliceArray(28..31).contentEquals(byteArrayOf(0xC2.toByte(), 0x33, 0x9F.toByte(), 0x3D))) return "gamecube"
        if (cartridge.size >= 4 && cartridge.copyOfRange(0, 4).contentEquals("CISO".encodeToByteArray())) return "psp"
        // Pairs each system id with its disc probe, keeping only probes whose fallbackSystem
        // equals this fallback.
        val discFormats = systems.mapNotNull { system -> system.discProbe?.takeIf { it.fallbackSystem == fallback }?.let { system.id to it } }
        if (fallback != "ps1" && discFormats.isEmpty()) return fallback
        val pvd = read(16L * 2048, 2048)
        if (pvd.size < 2048 || pvd.copyOfRange(1, 6).decodeToString() != "CD001") return fallback
        // Little-endian 32-bit value at the given offset
        fun le(bytes: ByteArray, i: Int) = (0..3).fold(0L) { value, shift -> value or ((bytes[i + shift].toLong() and 0xFF) shl (shift * 8)) }
        val rootStart = le(pvd, 158)
        val rootSize = le(pvd, 166)
        // Bounds both values before reading: the start sector must be in 1 until 2^24, and the
        // size in 1..65536 bytes.
        if (rootStart <= 0L || rootStart >= 1L shl 24 || rootSize !in 1L..65536L) return fallback
        val root = read(rootStart * 2048, rootSize.toInt())
        // Walk the root directory records; a zero length pads to the next sector
        var p = 0
        while (p < root.size) {
            val n = root[p].toInt() and 0xFF
            if (n == 0) {
                // A zero-length record pads to the next sector boundary, so p=2100 jumps to 4096.
                p = (p / 2048 + 1) * 2048
                continue
            }
            // Records shorter than 34 bytes or running past the buffer end the scan.
            if (n < 34 || p + n > root.size) break
            val idLen = root[p + 32].toInt() and 0xFF
            if (idLen <= 0 || idLen + 33 > n) {
                p += n
                continue
            }
            val name = root.copyOfRange(p + 33, p + 33 + idLen).decodeToString().substringBefore(';')
            if (fallback == "ps1" && name.equals("PSP_GAME", ignoreCase = true)) return "psp"
            val candidates = discFormats.filter { name.equals(it.second.file, true) }
            // Only records that match a probe file name and have flag bit 0x02 clear are read.
            if (candidates.isNotEmpty() && (root[p + 25].toInt() and 0x02) == 0) {
                val conf = le(root, p + 2)
                val size = le(root, p + 10)
                if (conf in 1L..16777215L && size in 1L..65536L) {
                    val text = read(conf * 2048, size.toInt()).decodeToString()
                    candidates.firstOrNull { (_, evidence) -> text.lineSequence().any { line ->
                        val key = line.substringBefore('=').trim()
                        // Removes whitespace just before the first ':' in the value, so "KEY = abc
                        // :def" gives "abc:def".
                        val value = line.substringAfter('=', "").trimStart().substringBefore(':').trimEnd() + line.substringAfter('=', "").trimStart().drop(line.substringAfter('=', "").trimStart().substringBefore(':').length)
                        key.equals(evidence.key, true) && value.startsWith(evidence.valuePrefix, true)
                    } }?.let { return it.first }
                }
            }
            p += n
        }
        return fallback
    }
}

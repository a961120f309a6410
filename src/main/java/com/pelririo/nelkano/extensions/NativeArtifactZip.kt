/*
 * Extracts a ZIP archive into an empty directory, but only after checking the archive's raw bytes
 * strictly. It reads the end record from the last 22 bytes. It then checks each central directory
 * record against its local header, and requires local entries to sit back to back, followed
 * directly by the directory. Entry names are limited, and duplicates that differ only in case,
 * reserved device names and file/directory clashes are all rejected. ZipFile then streams each
 * entry out, rechecking sizes, CRC32 and a total byte cap; on failure the destination tree is
 * deleted and the error rethrown.
 */
package com.pelririo.nelkano.extensions

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.util.zip.CRC32
import java.util.zip.ZipFile

internal object NativeArtifactZip {
    fun extract(archive: File, destination: File) {
        // 2L shl 30 is 2,147,483,648 bytes. It caps each entry's declared size, the sum of
        // declared sizes and the bytes actually written.
        val limit = 2L shl 30
        // 22 bytes is the smallest possible archive, a lone end record; the upper bound is 1 GiB.
        require(archive.length() in 22..1073741824L) { "native-artifact-size" }
        val parent = destination.absoluteFile.parentFile.canonicalFile
        // A parent whose absolute path differs from its canonical path, such as one reached
        // through a symbolic link, is rejected.
        require(destination.absoluteFile.parentFile == parent) { "native-extraction-parent-link" }
        if (destination.exists()) {
            // An existing destination must be a directory whose canonical path equals its absolute
            // path, with no entries listed.
            require(
                destination.isDirectory &&
                    destination.canonicalFile == destination.absoluteFile &&
                    (destination.listFiles()?.isEmpty() != false))
        } else {
            // mkdir, not mkdirs, so the parent must already exist.
            require(destination.mkdir())
        }
        val root = destination.canonicalFile
        val entries = mutableListOf<Entry>()
        val names = mutableSetOf<String>()
        val files = mutableSetOf<String>()
        RandomAccessFile(archive, "r").use { raw ->
            val eocd = raw.length() - 22
            val end = bytes(raw, eocd, 22)
            require(
                u32(end, 0) == 0x06054b50L &&
                    u32(end, 4) == 0L &&
                    u16(end, 20) == 0L)
            { "unsupported-native-inner-zip" }
            val total = u16(end, 10).toInt()
            require(total in 1..4096)
            // Entries on this disk (offset 8) must equal total entries (offset 10).
            require(u16(end, 8) == total.toLong())
            val directoryOffset = u32(end, 16)
            val directoryEnd = directoryOffset + u32(end, 12)
            // The central directory must end exactly where the end record begins.
            require(directoryEnd == eocd)
            var offset = directoryOffset
            // Offset where the next local header must start; the first begins at byte 0.
            var localEnd = 0L
            var declared = 0L
            // Each central directory record must agree with its local header and follow it contiguously.
            repeat(total) {
                val header = bytes(raw, offset, 46)
                val size = u16(header, 28).toInt()
                // Upper 16 bits of the external attributes hold a Unix mode; 0xf000 masks the file
                // type, allowing none, directory or regular file.
                val mode = u32(header, 38).shr(16).toInt() and 0xf000
                val method = u16(header, 10).toInt()
                require(u32(header, 0) == 0x02014b50L) { "unsupported-native-inner-zip" }
                // General purpose flags must all be zero.
                require(u16(header, 8) == 0L) { "unsupported-native-inner-zip" }
                require(method in setOf(0, 8)) { "unsupported-native-inner-zip" }
                // Extra field length, comment length and starting disk number must all be zero.
                require(
                    u16(header, 30) == 0L &&
                        u16(header, 32) == 0L &&
                        u16(header, 34) == 0L)
                { "unsupported-native-inner-zip" }
                require(mode in setOf(0, 0x4000, 0x8000)) { "unsupported-native-inner-zip" }
                require(size in 1..255 && offset + 46 + size <= eocd)
                // The local header offset must equal the running localEnd, which enforces
                // contiguity.
                require(u32(header, 42) == localEnd)
                val name = bytes(raw, offset + 46, size).toString(Charsets.UTF_8)
                val directory = name.endsWith("/")
                val path = name.removeSuffix("/")
                require(
                    path.isNotEmpty() &&
                        Regex("[a-zA-Z0-9_./-]+").matches(path))
                { "unsafe-native-inner-path" }
                require(
                    path.split('/').all {
                        it.isNotEmpty() &&
                            it != "." &&
                            it != ".." &&
                            !it.endsWith(".") &&
                            !it.substringBefore('.').matches(
                                Regex("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])"))
                    })
                { "unsafe-native-inner-path" }
                // Lowercasing makes "Lib.so" and "lib.so" collide, and also "x" with "x/".
                require(names.add(path.lowercase())) { "unsafe-native-inner-path" }
                // A recorded directory mode needs a trailing slash, and a regular file mode
                // forbids one.
                require((mode != 0x4000 || directory) && (mode != 0x8000 || !directory))
                val uncompressed = u32(header, 24)
                val compressed = u32(header, 20)
                declared += uncompressed
                // Two 1.5 GiB entries each pass alone, but their 3 GiB sum fails.
                require(uncompressed <= limit && declared <= limit && (!directory || uncompressed == 0L))
                val local = bytes(raw, localEnd, 30)
                require(u32(local, 0) == 0x04034b50L)
                require(u16(local, 6) == 0L && u16(local, 8) == method.toLong())
                // Local extra length is zero, and name length, CRC, compressed size and
                // uncompressed size match the central record.
                require(
                    u16(local, 28) == 0L &&
                        u16(local, 26) == size.toLong() &&
                        u32(local, 14) == u32(header, 16) &&
                        u32(local, 18) == compressed &&
                        u32(local, 22) == uncompressed)
                val localName = bytes(raw, localEnd + 30, size)
                require(localName.toString(Charsets.UTF_8) == name)
                require(localEnd + 30 + size + compressed <= directoryOffset)
                if (!directory) files += path.lowercase()
                entries += Entry(
                    name,
                    uncompressed,
                    compressed,
                    u32(header, 16),
                    localEnd,
                    method,
                    directory)
                // For example, a 10-byte name with 100 compressed bytes advances 30 + 10 + 100 =
                // 140.
                localEnd += 30 + size + compressed
                offset += 46 + size
            }
            // Every byte before the end record must be covered by a local entry or a central
            // record.
            require(localEnd == directoryOffset && offset == eocd)
            // No parent directory of an entry may also be a regular file entry.
            for (entry in entries) {
                val parts = entry.name.removeSuffix("/").split('/')
                // "a/b/c.so" yields prefixes "a" and "a/b"; dropLast removes the full path itself.
                for (prefix in parts.indices.map { parts.take(it + 1).joinToString("/") }.dropLast(1))
                    require(!files.contains(prefix.lowercase())) { "native-file-directory-collision" }
            }
        }
        try {
            ZipFile(archive).use { zip ->
                var produced = 0L
                for (entry in entries) {
                    val output = File(root, entry.name)
                    // The canonical path must lie strictly below root.
                    require(output.canonicalPath.startsWith(root.path + File.separator))
                    if (entry.directory) {
                        require(output.mkdirs() || output.isDirectory)
                        continue
                    }
                    require(output.parentFile.mkdirs() || output.parentFile.isDirectory)
                    require(!output.exists())
                    val source = zip.getEntry(entry.name)
                    // ZipFile's view of the entry must match what was read from the raw bytes.
                    require(
                        source != null &&
                            source.size == entry.size &&
                            source.compressedSize == entry.packed &&
                            source.crc == entry.crc &&
                            source.method == entry.method)
                    zip.getInputStream(source).use { input ->
                        Files.newOutputStream(
                            output.toPath(),
                            StandardOpenOption.CREATE_NEW)
                            .use { out ->
                            val buffer = ByteArray(65536)
                            var total = 0L
                            val crc = CRC32()
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                produced += read
                                require(
                                    total <= entry.size &&
                                        produced <= limit)
                                crc.update(buffer, 0, read)
                                out.write(buffer, 0, read)
                            }
                            // The stream must yield exactly the declared size with a matching
                            // CRC32.
                            require(total == entry.size && crc.value == entry.crc)
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            // Before deleting, this rechecks that root is still canonical and still under the same
            // parent.
            require(root.canonicalFile == root && root.parentFile == parent)
            root.deleteRecursively()
            throw error
        }
    }

    /**
     * Little-endian read of two unsigned bytes.
     */
    private fun u16(b: ByteArray, p: Int) = (b[p].toLong() and 255L) or ((b[p + 1].toLong() and 255L) shl 8)

    private fun u32(b: ByteArray, p: Int) = u16(b, p) or (u16(b, p + 2) shl 16)

    private fun bytes(file: RandomAccessFile, offset: Long, size: Int): ByteArray {
        // Rejects reads that start before the file or run past its end.
        require(offset >= 0 && size + offset <= file.length())
        file.seek(offset)
        return ByteArray(size).also(file::readFully)
    }

    /**
     * Extraction finds entries by name through ZipFile; offset is stored but not read.
     */
    private data class Entry(
        val name: String,
        val size: Long,
        val packed: Long,
        val crc: Long,
        val offset: Long,
        val method: Int,
        val directory: Boolean)
}

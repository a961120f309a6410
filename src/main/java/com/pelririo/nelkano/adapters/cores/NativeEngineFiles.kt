/*
 * Executes binary-encoded file requests against one directory tree and writes back a long result
 * plus a byte payload. execute decodes the request, checks the active callback, resolves the path
 * through path, then runs size, read, write, list, delete or truncate. Paths stay under the
 * canonical root and never pass through symbolic links.
 */
package com.pelririo.nelkano.adapters.cores

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray

class NativeEngineFiles(
    private val directory: File,
    private val active: () -> Boolean,
) {
    private val root = directory.canonicalFile

    private fun path(value: String, allowRoot: Boolean = false): File {
        require(value.length <= 1024 && !value.contains('\\') && !value.contains('\u0000')) {
            "native-storage-path"
        }
        val raw = value.split('/')
        // An empty path is accepted only when listing the root; otherwise a path has 1 to 32
        // segments, none of them empty, '.', '..' or containing ':'.
        require((allowRoot && value.isEmpty()) ||
            (raw.size <= 32 && raw.all { it.isNotEmpty() && it != "." && it != ".." && !it.contains(':') })) {
            "native-storage-path"
        }
        var current = root
        // Reject any path segment that resolves through a symbolic link.
        raw.filter(String::isNotEmpty).forEach { part ->
            current = File(current, part)
            require(current.canonicalFile == current.absoluteFile) { "native-storage-symlink" }
        }
        // Any target other than the root must lie canonically inside it.
        if (current.canonicalFile != root) {
            require(current.canonicalPath.startsWith(root.path + File.separator)) { "native-storage-path" }
        }
        return current
    }

    // Operations: 1 size, 2 read, 3 write, 4 list, 5 delete, 6 truncate.
    fun execute(input: DataInputStream, output: DataOutputStream) {
        // Request layout: int operation, length-prefixed path, long offset, int length, then
        // length data bytes for writes only.
        val operation = input.readInt()
        val value = input.nativeString()
        val offset = input.readLong()
        val length = input.readInt()
        // This check and the packet check below throw to the caller instead of producing a -1
        // reply.
        require(offset >= 0L && length in 0..1048576) { "native-storage-quota" }
        val data = if (operation == 3) ByteArray(length).also(input::readFully) else ByteArray(0)
        require(input.available() == 0) { "native-storage-packet" }
        var result = 0L
        var response = ByteArray(0)
        // Failures inside this block become result -1 with an empty payload.
        try {
            check(active()) { "native-storage-revoked" }
            val target = path(value, operation == 4)
            when (operation) {
                1 -> result = if (target.isFile) target.length() else -1L
                2 -> if (!target.isFile) {
                    result = -1L
                } else {
                    RandomAccessFile(target, "r").use { file ->
                        file.seek(offset)
                        // A 100-byte file read at offset 90 with length 50 returns 10 bytes; an
                        // offset past the end returns 0.
                        val count = (target.length() - offset).coerceAtLeast(0L)
                            .coerceAtMost(length.toLong()).toInt()
                        response = ByteArray(count)
                        file.readFully(response)
                        result = count.toLong()
                    }
                }
                3 -> {
                    require(offset <= MAX_FILE && length <= MAX_FILE - offset) { "native-storage-quota" }
                    root.mkdirs()
                    // Skips symlinked directories and takes one extra file, so going over 4096
                    // files is detected without a full walk.
                    val files = root.walkTopDown()
                        .onEnter { entry -> entry.canonicalFile == entry.absoluteFile }
                        .filter(File::isFile)
                        .take(4096 + 1)
                        .toList()
                    // Only growth counts toward the 1 GiB total: writing 20 bytes at offset 5 into
                    // a 10-byte file adds 15, and a missing target has length 0.
                    require(files.size <= 4096 &&
                        files.sumOf(File::length) <= MAX_TOTAL -
                        (offset + length - target.length()).coerceAtLeast(0L)) { "native-storage-quota" }
                    // Rechecked before opening and again before writing.
                    check(active())
                    target.parentFile.mkdirs()
                    RandomAccessFile(target, "rw").use { file ->
                        file.seek(offset)
                        check(active())
                        file.write(data)
                        file.fd.sync()
                    }
                    result = length.toLong()
                }
                4 -> {
                    // Symlinked entries are left out; the sorted JSON array must fit within length
                    // or the call fails.
                    val names = if (!target.isDirectory) emptyList()
                        else target.listFiles().orEmpty().filter { file ->
                            file.canonicalFile == file.absoluteFile
                        }.map(File::getName).sorted()
                    require(names.size <= 4096)
                    val encoded = JSONArray(names).toString().toByteArray()
                    require(encoded.size <= length)
                    response = encoded
                    result = encoded.size.toLong()
                }
                // The root, a directory, or a file that cannot be deleted yields -1; a missing
                // path counts as success.
                5 -> result = if (target == root || (target.exists() && !(target.isFile && target.delete()))) -1L else 0L
                6 -> {
                    // Offset becomes the new length and may only shrink the file or keep its size;
                    // the result stays 0.
                    require(offset <= MAX_FILE && target.isFile && offset <= target.length()) {
                        "native-storage-truncate"
                    }
                    RandomAccessFile(target, "rw").use { file ->
                        file.setLength(offset)
                        file.fd.sync()
                    }
                }
                else -> error("native-storage-operation")
            }
        } catch (_: Exception) {
            response = ByteArray(0)
            result = -1L
        }
        output.writeLong(result)
        output.writeInt(response.size)
        output.write(response)
    }

    companion object {
        private const val MAX_FILE = 256L * 1024L * 1024L
        private const val MAX_TOTAL = 1024L * 1024L * 1024L
    }
}

fun DataInputStream.nativeString(): String {
    // Length-prefixed UTF-8 string capped at 1 MiB, mirroring the writer below.
    val length = readInt()
    require(length in 0..1048576) { "native-string-quota" }
    return ByteArray(length).also(::readFully).toString(Charsets.UTF_8)
}

fun DataOutputStream.nativeString(value: String) {
    val data = value.toByteArray()
    require(data.size <= 1_048_576)
    writeInt(data.size)
    write(data)
}

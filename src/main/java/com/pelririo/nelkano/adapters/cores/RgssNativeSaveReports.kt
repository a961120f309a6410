/*
 * Scans a directory tree for save-like files and serves their bytes in bounded chunks. list
 * rebuilds the entries map, hashing each accepted file and returning a JSON array in which id is a
 * SHA-256 of the relative name and version is the content hash. read only accepts ids from the
 * latest list call. It compares the requested version with the stored hash and rechecks path, size
 * and modified time before reading, so list must run before read.
 */
package com.pelririo.nelkano.adapters.cores

import org.json.JSONArray
import org.json.JSONObject
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

internal class RgssNativeSaveReports(private val root: Path) {
  private data class Entry(
    val path: Path,
    val name: String,
    val hash: String,
    val size: Long,
    val modified: Long,
  )

  /**
   * Keyed by id, in the sorted walk order. It is cleared at the start of every list call, so a
   * list that throws partway leaves only the entries stored before the throw.
   */
  private val entries = LinkedHashMap<String, Entry>()
  /**
   * Matched against the text after the last dot, lowercased. A name without a dot yields an empty
   * extension and is skipped.
   */
  private val extensions =
    setOf(
      "rxdata",
      "rvdata",
      "rvdata2",
      "sav",
      "save",
      "dat",
      "bin",
    )

  fun list(): String {
    entries.clear()
    if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return "[]"
    val result = JSONArray()
    /**
     * The walk depth counts the root as depth 0. limit(65) lets a 65th matching file reach the
     * check below, which throws once 64 entries are stored.
     */
    Files.walk(root, 4).use { stream ->
      stream
        .filter { path ->
          Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
            path.fileName
              .toString()
              .substringAfterLast('.', "")
              .lowercase(Locale.ROOT) in
              extensions
        }.sorted()
        .limit(65)
        .forEach { path ->
          if (entries.size >= 64) throw IllegalArgumentException("native-save-limit")
          val size = Files.size(path)
          // Empty files and files over 256 MiB are skipped quietly, while bad names below abort
          // the whole list.
          if (size < 1 || size > 256L * 1024L * 1024L || !safe(path)) return@forEach
          val name = root.relativize(path).toString().replace('\\', '/')
          if (name.length > 240 ||
            name.any { it.code < 32 || it == '"' }
          ) {
            throw IllegalArgumentException("invalid-save-name")
          }
          val modified = Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis()
          val digest = MessageDigest.getInstance("SHA-256")
          Files.newInputStream(path).use { input ->
            val buffer = ByteArray(65536)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              digest.update(buffer, 0, read)
            }
          }
          // Masking with 255 maps signed bytes to 0..255 so each prints as two hex digits, e.g. -1
          // becomes ff.
          val hash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
          // Size and modified time are read again after hashing, so a file that changed during the
          // read aborts the list instead of pairing a hash with stale metadata.
          if (size != Files.size(path) ||
            modified !=
            Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis()
          ) {
            throw IllegalArgumentException("native-save-changed")
          }
          val stable = name.toByteArray(Charsets.UTF_8)
          // The id depends only on the relative path, so it stays the same across list calls while
          // version may change.
          val id = digest(stable)
          entries[id] = Entry(path, name, hash, size, modified)
          result.put(
            JSONObject()
              .put("id", id)
              .put("version", hash)
              .put("filename", name)
              .put("size", size)
              .put("kind", "native_save"),
          )
        }
    }
    return result.toString()
  }

  fun read(request: JSONObject): String {
    // error throws IllegalStateException when the id did not come from the most recent list call.
    val entry = entries[request.getString("id")] ?: error("stale-native-save")
    if (request.getString("version") != entry.hash ||
      !safe(entry.path) ||
      Files.size(entry.path) != entry.size ||
      Files.getLastModifiedTime(entry.path, LinkOption.NOFOLLOW_LINKS).toMillis() !=
      entry.modified
    ) {
      throw IllegalArgumentException("native-save-changed")
    }
    val offset = request.getLong("offset")
    val length = request.getInt("length")
    if (offset < 0 || offset >= entry.size || length !in 1..65536) {
      throw IllegalArgumentException("invalid-native-save-range")
    }
    // The buffer is clipped at end of file: with size 100, offset 90 and length 50, it reads 10
    // bytes.
    val bytes = ByteArray(minOf(length.toLong(), entry.size - offset).toInt())
    RandomAccessFile(entry.path.toFile(), "r").use { input ->
      input.seek(offset)
      input.readFully(bytes)
    }
    return JSONObject()
      .put("data", Base64.getEncoder().encodeToString(bytes))
      .put("size", entry.size)
      .toString()
  }

  /**
   * Rejects any symbolic link on each component from root down to path. It then requires the real
   * path to stay under the real root and the target to be a regular file.
   */
  private fun safe(path: Path): Boolean {
    if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return false
    var current = root
    val iterator = root.relativize(path).iterator()
    while (iterator.hasNext()) {
      current = current.resolve(iterator.next())
      if (Files.isSymbolicLink(current)) return false
    }
    return path.toRealPath().startsWith(root.toRealPath()) &&
      Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
  }

  private fun digest(bytes: ByteArray) =
    MessageDigest
      .getInstance("SHA-256")
      .digest(bytes)
      .joinToString("") { "%02x".format(it.toInt() and 255) }
}

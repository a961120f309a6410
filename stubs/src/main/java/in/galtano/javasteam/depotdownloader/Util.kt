// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.depotdownloader

import `in`.galtano.javasteam.enums.EDepotFileFlag
import `in`.galtano.javasteam.types.ChunkData
import `in`.galtano.javasteam.types.FileData
import java.io.File
import java.util.Base64
import java.util.EnumSet
import okio.Path
import org.json.JSONArray
import org.json.JSONObject

/**
 * loadManifestFromFile reads only the JSON that saveManifest writes, not a manifest in Steam's own
 * format, and ignores badHashWarning, so no hash is checked here.
 */
class DepotManifest(val depotID: Int, val manifestGID: Long, val files: List<FileData>)

object Util {
    fun manifestFile(directory: File, depotId: Int, manifestId: Long) = File(directory, "${depotId}_$manifestId.manifest")

    fun loadManifestFromFile(directory: Path, depotId: Int, manifestId: Long, badHashWarning: Boolean): DepotManifest? {
        val file = manifestFile(directory.toFile(), depotId, manifestId)
        if (!file.isFile) return null
        val files = JSONArray(file.readText())
        return DepotManifest(depotId, manifestId, List(files.length()) { index ->
            val item = files.getJSONObject(index)
            val chunks = item.getJSONArray("chunks")
            FileData(
                item.getString("name"),
                List(chunks.length()) {
                    val chunk = chunks.getJSONObject(it)
                    ChunkData(decode(chunk.getString("id")), chunk.getLong("offset"), chunk.getInt("length"))
                },
                if (item.optBoolean("directory")) EnumSet.of(EDepotFileFlag.Directory) else EnumSet.noneOf(EDepotFileFlag::class.java),
                item.getLong("size"),
                decode(item.getString("hash")),
            )
        })
    }

    fun saveManifest(directory: File, manifest: DepotManifest) {
        val files = JSONArray()
        manifest.files.forEach { file ->
            val chunks = JSONArray()
            file.chunks.forEach { chunks.put(JSONObject().put("id", encode(it.chunkID)).put("offset", it.offset).put("length", it.uncompressedLength)) }
            files.put(JSONObject().put("name", file.fileName).put("size", file.totalSize).put("hash", encode(file.fileHash))
                .put("directory", EDepotFileFlag.Directory in file.flags).put("chunks", chunks))
        }
        directory.mkdirs()
        manifestFile(directory, manifest.depotID, manifest.manifestGID).writeText(files.toString())
    }

    private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun decode(text: String) = Base64.getDecoder().decode(text)
}

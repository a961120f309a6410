// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.types

import `in`.galtano.javasteam.enums.EDepotFileFlag
import java.util.EnumSet

/** One chunk of a depot file; chunkID is the SHA-1 of its uncompressed bytes. */
class ChunkData(val chunkID: ByteArray, val offset: Long, val uncompressedLength: Int)

/** One file of a depot manifest; fileName uses backslashes as Steam does. */
class FileData(
    val fileName: String,
    val chunks: List<ChunkData>,
    val flags: EnumSet<EDepotFileFlag>,
    val totalSize: Long,
    val fileHash: ByteArray,
)

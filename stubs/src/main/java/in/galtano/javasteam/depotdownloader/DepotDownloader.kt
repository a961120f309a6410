// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.depotdownloader

import `in`.galtano.javasteam.depotdownloader.data.DownloadItem
import `in`.galtano.javasteam.enums.EDepotFileFlag
import `in`.galtano.javasteam.steam.handlers.steamapps.License
import `in`.galtano.javasteam.steam.handlers.steamapps.SteamApps
import `in`.galtano.javasteam.steam.steamclient.SteamClient
import `in`.galtano.javasteam.types.ChunkData
import `in`.galtano.javasteam.types.FileData
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.EnumSet
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okio.Path.Companion.toOkioPath

/**
 * Downloads the depots of licensed apps from the description's local folders into the install folder, chunk by
 * chunk (1 MiB), keeping files that already match (so a stopped download resumes), then records the manifest.
 */
class DepotDownloader(
    private val steamClient: SteamClient,
    private val licenses: List<License>,
    private val debug: Boolean = false,
    private val useLanCache: Boolean = false,
    private val maxDownloads: Int = 8,
    private val startCellId: Int = 0,
    private val loginID: Int? = null,
    private val autoStartDownload: Boolean = true,
    parentJob: Job? = null,
) : Closeable {
    val completion = CompletableFuture<Void?>()
    private val listeners = CopyOnWriteArrayList<IDownloadListener>()
    private val items = mutableListOf<DownloadItem>()
    private val scope = CoroutineScope(Dispatchers.IO + Job(parentJob))

    fun addListener(listener: IDownloadListener) {
        listeners.add(listener)
    }

    fun add(item: DownloadItem) {
        items.add(item)
    }

    fun finishAdding() {
        val queued = items.toList()
        scope.launch {
            for (item in queued) {
                try {
                    download(item)
                    listeners.forEach { it.onDownloadCompleted(item) }
                } catch (failure: kotlinx.coroutines.CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    listeners.forEach { it.onDownloadFailed(item, failure) }
                    completion.completeExceptionally(failure)
                    return@launch
                }
            }
            completion.complete(null)
        }
    }

    private suspend fun download(item: DownloadItem) {
        val server = checkNotNull(steamClient.description) { "not connected" }
        val apps = checkNotNull(steamClient.getHandler(SteamApps::class.java))
        // The licence check: only apps in the packages of the given licences are served.
        check(licenses.any { item.appId in server.packageApps(it.packageID).orEmpty() } && item.appId in apps.ownedApps()) {
            "App ${item.appId} is not licensed"
        }
        val depots = server.depots(item.appId)
        check(depots.isNotEmpty()) { "App ${item.appId} has no depots" }
        val target = File(checkNotNull(item.installDir))
        val config = File(target, ".DepotDownloader")
        DepotConfigStore.loadFromFile(File(config, "depot.config").toOkioPath())
        listeners.forEach { it.onDownloadStarted(item) }
        for (depot in depots) {
            val files = depot.path.walkTopDown().filter { it.isFile }.sortedBy { it.path }.toList()
            val manifest = DepotManifest(depot.id, depot.manifest, files.map { describe(depot.path, it) })
            Util.saveManifest(config, manifest)
            val total = manifest.files.sumOf { it.totalSize }.coerceAtLeast(1)
            var done = 0L
            for ((source, entry) in files.zip(manifest.files)) {
                val destination = File(target, entry.fileName.replace('\\', '/'))
                if (!matches(destination, entry)) copy(source, destination, entry, depot.id) { done += it; done * 100f / total }
                else done += entry.totalSize
                listeners.forEach { it.onFileCompleted(depot.id, entry.fileName, done * 100f / total) }
            }
            DepotConfigStore.instance.installedManifestIDs[depot.id] = depot.manifest
            DepotConfigStore.save()
        }
    }

    private suspend fun copy(source: File, destination: File, entry: FileData, depot: Int, progress: (Long) -> Float) {
        destination.parentFile?.mkdirs()
        val latency = steamClient.description?.latencyMs ?: 0
        RandomAccessFile(source, "r").use { input ->
            RandomAccessFile(destination, "rw").use { output ->
                output.setLength(entry.totalSize)
                for (chunk in entry.chunks) {
                    scope.coroutineContext.ensureActive()
                    if (latency > 0) delay(latency)
                    val bytes = ByteArray(chunk.uncompressedLength)
                    input.seek(chunk.offset)
                    input.readFully(bytes)
                    output.seek(chunk.offset)
                    output.write(bytes)
                    val percent = progress(bytes.size.toLong())
                    listeners.forEach { it.onChunkCompleted(depot, percent, bytes.size.toLong(), doneBytes(depot, bytes.size.toLong())) }
                }
            }
        }
    }

    private val depotBytes = HashMap<Int, Long>()

    private fun doneBytes(depot: Int, added: Long): Long = synchronized(depotBytes) {
        (depotBytes.getOrDefault(depot, 0L) + added).also { depotBytes[depot] = it }
    }

    private fun matches(file: File, entry: FileData): Boolean =
        file.isFile && file.length() == entry.totalSize && sha1(file.readBytes()).contentEquals(entry.fileHash)

    private fun describe(root: File, file: File): FileData {
        val data = file.readBytes()
        val chunks = (0 until data.size step CHUNK).map { offset ->
            val length = minOf(CHUNK, data.size - offset)
            ChunkData(sha1(data.copyOfRange(offset, offset + length)), offset.toLong(), length)
        }
        val name = file.relativeTo(root).path.replace(File.separatorChar, '\\')
        return FileData(name, chunks, EnumSet.noneOf(EDepotFileFlag::class.java), data.size.toLong(), sha1(data))
    }

    private fun sha1(data: ByteArray) = MessageDigest.getInstance("SHA-1").digest(data)

    override fun close() {
        scope.cancel()
    }

    private companion object {
        const val CHUNK = 1 shl 20
    }
}

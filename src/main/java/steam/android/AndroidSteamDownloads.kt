/*
 * Downloads and installs one Steam game at a time for the signed-in account on Android 8.0+ (SDK
 * 26), storing each game under a per-account, per-app folder. start launches a coroutine that
 * reads the stored session, logs on, runs DepotDownloader into that folder and then checks every
 * manifest file by size and SHA-1. Progress goes into the volatile status of the current Download,
 * which status() returns for the matching game and otherwise works out from disk. After a
 * successful check, an atomically written "installed" marker records one file's relative path;
 * installed() trusts the game only while that file still exists. pause cancels the job, and the
 * catch blocks turn the outcome into a phase.
 */
package steam.android

import android.content.Context
import android.os.Build
import android.util.AtomicFile
import android.util.Log
import `in`.galtano.javasteam.depotdownloader.DepotConfigStore
import `in`.galtano.javasteam.depotdownloader.DepotDownloader
import `in`.galtano.javasteam.depotdownloader.IDownloadListener
import `in`.galtano.javasteam.depotdownloader.Util
import `in`.galtano.javasteam.depotdownloader.data.AppItem
import `in`.galtano.javasteam.depotdownloader.data.DownloadItem
import `in`.galtano.javasteam.enums.EDepotFileFlag
import `in`.galtano.javasteam.types.FileData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Path.Companion.toOkioPath
import steam.model.SteamDownloadPhase
import steam.model.SteamDownloadState
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Tracks at most one download (active) and one job; start refuses while that job is active, so
 * status for any other game comes from the disk checks.
 */
internal class AndroidSteamDownloads(
    context: Context,
    private val library: AndroidSteamLibrary,
    private val session: AndroidSteamClient,
) {
    internal class Download(
        val account: String,
        val id: Long,
    ) {
        @Volatile
        var status = SteamDownloadState(SteamDownloadPhase.PREPARING)
    }

    /**
     * A non-null depot marks the failure as repairable by downloading that depot again; a null
     * depot makes install fail outright.
     */
    private class VerificationFailure(reason: String, val depot: Int? = null) : IllegalStateException(reason)

    /**
     * Layout is root/account/appId, holding a files directory and the installed marker.
     */
    private val root = File(context.noBackupFilesDir, "steam-games")
    /**
     * SupervisorJob keeps one failed download from cancelling the scope, so later starts can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Volatile
    private var active: Download? = null
    private var job: Job? = null

    /**
     * Returns the live status only for the same account and app; a stale SIGN_IN is skipped once
     * the session is connected again, so the disk checks can report a fresh phase.
     */
    suspend fun status(account: String, appId: Long): SteamDownloadState = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < 26) return@withContext SteamDownloadState(SteamDownloadPhase.UNSUPPORTED)
        if (!valid(account, appId)) return@withContext SteamDownloadState(SteamDownloadPhase.FAILED)
        active?.takeIf { it.account == account && it.id == appId }?.status
            ?.takeIf { it.phase != SteamDownloadPhase.SIGN_IN || !session.state.value.connected }?.let { return@withContext it }

        // Disk checks run in order: the installed marker wins, then a disconnected session asks
        // for sign-in, then an existing files directory means a partial download (PAUSED).
        val installed = gameFolder(account, appId)
        SteamDownloadState(
            when {
                installed(installed) -> SteamDownloadPhase.INSTALLED
                !session.state.value.connected -> SteamDownloadPhase.SIGN_IN
                File(installed, "files").isDirectory -> SteamDownloadPhase.PAUSED
                else -> SteamDownloadPhase.AVAILABLE
            },
        )
    }

    /**
     * Returns false if the device is unsupported, the ids are invalid or a job is still running;
     * otherwise active is replaced at once, so status() reports PREPARING immediately.
     */
    fun start(account: String, appId: Long): Boolean {
        if (Build.VERSION.SDK_INT < 26 || !valid(account, appId)) return false
        if (job?.isActive == true) return false

        val download = Download(account, appId)
        active = download
        job = scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val credentials = session.readSession(account)
                    // Without stored credentials the session is expired and the user is asked to
                    // sign in again.
                    if (credentials == null) {
                        session.expire(account)
                        download.status = SteamDownloadState(SteamDownloadPhase.SIGN_IN)
                    } else {
                        install(download, credentials)
                    }
                }
            } catch (timeout: TimeoutCancellationException) {
                // This clause must come before the CancellationException one because
                // TimeoutCancellationException extends it; a timeout counts as a failure and is
                // not rethrown.
                download.status = SteamDownloadState(SteamDownloadPhase.FAILED)
                Log.w("NelkanoSteam", "Download timed out")
            } catch (cancelled: CancellationException) {
                // A pause lands here; rethrowing keeps the coroutine's cancellation intact.
                download.status = SteamDownloadState(SteamDownloadPhase.PAUSED)
                throw cancelled
            } catch (failure: SteamConnectionException) {
                // Only an expired session clears the stored login and asks for sign-in; a null
                // result is logged as "disconnected".
                val expired = failure.result.isExpiredSteamSession()
                if (expired) withContext(Dispatchers.IO) { session.expire(account) }
                download.status = SteamDownloadState(if (expired) SteamDownloadPhase.SIGN_IN else SteamDownloadPhase.FAILED)
                Log.w("NelkanoSteam", "Download connection failed (${failure.result ?: "disconnected"})")
            } catch (failure: Exception) {
                download.status = SteamDownloadState(SteamDownloadPhase.FAILED)
                // Follows the cause chain up to eight levels and keeps the deepest throwable
                // reached, so a wrapped VerificationFailure is still logged with its reason.
                val root = generateSequence<Throwable>(failure) { it.cause }.take(8).last()
                val origin = root.stackTrace.firstOrNull {
                    it.className.startsWith("steam.android.") || it.className.startsWith("in.galtano.javasteam.")
                }
                val detail = if (root is VerificationFailure) " [${root.message}]" else ""
                Log.w("NelkanoSteam", "Download failed (${root.javaClass.simpleName}) at ${origin?.className}.${origin?.methodName}:${origin?.lineNumber}$detail")
            }
        }
        return true
    }

    fun pause() {
        job?.cancel()
    }

    private suspend fun install(download: Download, credentials: AndroidSteamClient.ClientSession) {
        // Checked again here because the signed-in account may have changed since start.
        check(valid(download.account, download.id))
        val folder = gameFolder(download.account, download.id)
        if (installed(folder)) {
            download.status = SteamDownloadState(SteamDownloadPhase.INSTALLED)
            return
        }
        val files = File(folder, "files")
        check(files.isDirectory || files.mkdirs())
        SteamDownloadCrypto.prepare()

        // At most two passes; a repairable failure saves Long.MAX_VALUE as that depot's manifest
        // ID, and verify rejects that value, so a depot still carrying it on the second pass fails
        // the install.
        repeat(2) { attempt ->
            download.status = SteamDownloadState(SteamDownloadPhase.PREPARING)
            downloadFiles(download, credentials, files)
            // Stops before verification if a pause arrived as the download finished.
            currentCoroutineContext().ensureActive()
            download.status = download.status.copy(phase = SteamDownloadPhase.VERIFYING)
            // Reloads the config that DepotDownloader wrote inside files, so installedManifestIDs
            // reflects this pass.
            DepotConfigStore.loadFromFile(
                File(
                    File(files, ".DepotDownloader"),
                    "depot.config"
                ).toOkioPath()
            )
            val manifests = DepotConfigStore.instance.installedManifestIDs
            try {
                val anchor = verify(files, manifests)
                markInstalled(download, folder, anchor)
                return
            } catch (failure: VerificationFailure) {
                // Failures without a depot cannot be repaired and end the install.
                val repairedDepot = failure.depot ?: throw failure
                manifests[repairedDepot] = Long.MAX_VALUE
                DepotConfigStore.save()
                Log.w("NelkanoSteam", "Depot $repairedDepot verification requires repair [${failure.message}]")
                if (attempt > 0) throw failure
            }
        }
    }

    private suspend fun downloadFiles(
        download: Download,
        credentials: AndroidSteamClient.ClientSession,
        files: File,
    ) {
        // Holds the highest uncompressed byte count reported per depot; for example, depot 1
        // reporting 100 then 250 and depot 2 reporting 40 gives 290 bytes.
        val progress = LinkedHashMap<Int, Long>()
        SteamClientConnection().use { client ->
            client.connect()
            // The logged-on id must equal the account being installed, so a session for another
            // account cannot fill this folder.
            check(client.logOn(credentials.username, credentials.token).toString() == download.account)
            val licenses = client.licenses()
            DepotDownloader(client.client, licenses, false, false, 6, 0, 0, true, coroutineContext[Job]).use { depots ->
                val completion = depots.completion
                depots.addListener(object : IDownloadListener {
                    override fun onDownloadStarted(item: DownloadItem) {
                        download.status = SteamDownloadState(SteamDownloadPhase.DOWNLOADING)
                    }

                    override fun onChunkCompleted(depotId: Int, depotPercentComplete: Float, compressedBytes: Long, uncompressedBytes: Long) {
                        // Locked because the callbacks may run at the same time and each one
                        // reads, copies and writes status.
                        synchronized(progress) {
                            progress[depotId] = maxOf(progress[depotId] ?: 0L, uncompressedBytes)
                            download.status = download.status.copy(bytes = progress.values.sum())
                        }
                    }

                    override fun onFileCompleted(depotId: Int, fileName: String, depotPercentComplete: Float) {
                        synchronized(progress) {
                            download.status = download.status.copy(files = download.status.files + 1)
                        }
                    }

                    override fun onDownloadFailed(item: DownloadItem, error: Throwable) {
                        // Failing the shared completion makes the await below throw, which ends
                        // the pass.
                        completion.completeExceptionally(error)
                    }
                })
                // Requests the Windows depots in all languages, written straight into the files
                // directory.
                depots.add(
                    AppItem(
                        app = download.id.toInt(),
                        downloadAllPlatforms = false,
                        installDir = files.path,
                        os = "windows",
                        downloadAllLanguages = true,
                        installToDirectory = true,
                    ),
                )
                // Adding is closed before awaiting, so completion covers only this app.
                depots.finishAdding()
                completion.await()
            }
        }
    }

    private fun markInstalled(download: Download, folder: File, anchor: String) {
        // Refuses to write the marker if the library has switched to another account during the
        // download.
        check(library.accountId() == download.account)
        // AtomicFile replaces the marker in one step, so a crash leaves either the old marker or
        // none; failWrite discards the partial write.
        val file = AtomicFile(File(folder, "installed"))
        val stream = file.startWrite()
        try {
            stream.write(anchor.toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (failure: Throwable) {
            file.failWrite(stream)
            throw failure
        }
        download.status = SteamDownloadState(SteamDownloadPhase.INSTALLED)
    }

    /**
     * Builds a path-to-(depot, file) map across all depots, where a later depot wins a duplicate
     * path, then checks each file and returns the path of the largest file as the anchor.
     */
    private suspend fun verify(root: File, manifests: Map<Int, Long>): String {
        if (manifests.isEmpty()) throw VerificationFailure("no completed depots")
        val config = File(root, ".DepotDownloader").toOkioPath()
        val entries = LinkedHashMap<String, Pair<Int, FileData>>()
        for ((depot, manifestId) in manifests) {
            // Long.MAX_VALUE is the marker saved by install for a depot that needs repair.
            if (manifestId == Long.MAX_VALUE) throw VerificationFailure("incomplete depot")
            val manifest = Util.loadManifestFromFile(config, depot, manifestId, false)
                ?: throw VerificationFailure("missing manifest", depot)
            manifest.files.forEach { file ->
                if (EDepotFileFlag.Directory !in file.flags) {
                    // Manifest paths use backslashes, so they are turned into '/' before being
                    // resolved on Android.
                    entries[file.fileName.replace('\\', '/')] = depot to file
                }
            }
        }
        if (entries.isEmpty()) throw VerificationFailure("no files in manifests")

        val buffer = ByteArray(128 * 1024)
        for ((path, owner) in entries) {
            val (depot, expected) = owner
            currentCoroutineContext().ensureActive()
            // Throws if a manifest path resolves outside root.
            val file = checkedFile(root, path)
            if (!file.isFile) throw VerificationFailure("missing file", depot)
            if (file.length() != expected.totalSize) throw VerificationFailure("file size mismatch", depot)
            // Entries of this empty shape pass on the size check alone.
            if (expected.totalSize == 0L && expected.chunks.isEmpty() && expected.fileHash.all { it == 0.toByte() }) continue

            val digest = MessageDigest.getInstance("SHA-1")
            file.inputStream().use { input ->
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // The whole-file hash is tried first; the chunk hashes are the fallback.
            if (!digest.digest().contentEquals(expected.fileHash) && !matchesSteamChunks(file, expected, buffer)) {
                throw VerificationFailure("file hash mismatch (size ${expected.totalSize}, hash bytes ${expected.fileHash.size}, chunks ${expected.chunks.size})", depot)
            }
        }
        // entries is known to be non-empty here, so maxBy always has a result.
        return entries.maxBy { it.value.second.totalSize }.key
    }

    private suspend fun matchesSteamChunks(
        file: File,
        expected: FileData,
        buffer: ByteArray,
    ): Boolean {
        // Checks each contiguous chunk's SHA-1 against its chunk ID instead of the whole-file hash.
        if (expected.chunks.isEmpty()) return false
        val digest = MessageDigest.getInstance("SHA-1")
        // Chunks must cover the file exactly from offset 0, each starting where the last ended; a
        // 300-byte file with chunks (0, 200) and (200, 100) passes, while a gap, an overlap or a
        // chunk past the end returns false.
        RandomAccessFile(file, "r").use { source ->
            var offset = 0L
            for (chunk in expected.chunks.sortedBy { it.offset }) {
                currentCoroutineContext().ensureActive()
                if (chunk.offset != offset || chunk.uncompressedLength <= 0 ||
                    chunk.uncompressedLength.toLong() > expected.totalSize - offset
                ) return false
                var remaining = chunk.uncompressedLength
                while (remaining > 0) {
                    currentCoroutineContext().ensureActive()
                    val read = minOf(remaining, buffer.size)
                    source.readFully(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    remaining -= read
                }
                // digest() also resets the digest, so each chunk is hashed on its own.
                if (!digest.digest().contentEquals(chunk.chunkID)) return false
                offset += chunk.uncompressedLength.toLong()
            }
            // Also fails when the chunks stop before the end of the file.
            return offset == expected.totalSize
        }
    }

    /**
     * The marker must hold 1 to 4096 bytes, read as a relative path that must still name a file
     * under files; any exception counts as not installed.
     */
    private fun installed(folder: File): Boolean = runCatching {
        val anchor = File(folder, "installed")
        val relative = if (anchor.isFile && anchor.length() in 1L..4096L) anchor.readText() else return false
        checkedFile(File(folder, "files"), relative).isFile
    }.getOrDefault(false)

    /**
     * Compares canonical paths, so ".." and symlinks cannot escape root; root itself fails because
     * a separator is appended, and a failed check throws IllegalStateException.
     */
    private fun checkedFile(root: File, relative: String): File {
        val canonicalRoot = root.canonicalFile
        val file = File(canonicalRoot, relative).canonicalFile
        check(file.path.startsWith(canonicalRoot.path + File.separator))
        return file
    }

    /**
     * Requires the library's current account, a 17-digit account id and an app id in the unsigned
     * 32-bit range, which downloadFiles narrows with toInt.
     */
    private fun valid(account: String, appId: Long): Boolean =
        library.accountId() == account && account.matches(Regex("[0-9]{17}")) && appId in 1L..0xffff_ffffL

    private fun gameFolder(account: String, appId: Long): File = File(root, "$account/$appId")
}

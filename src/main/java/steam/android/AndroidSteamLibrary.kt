/*
 * Keeps one Steam library snapshot per signed-in account as a JSON file and publishes its status
 * through `state`. `load` reads the snapshot once on the main-thread scope, with file work on the
 * IO dispatcher. `complete` stores newly synced games and `disconnect` deletes them. `storageLock`
 * orders all file access, so a read never sees a half-finished write or delete. `connectAccount`
 * and `disconnect` reset the state to `NotLoaded`, and this lets `load` run again.
 */
package steam.android

import android.content.Context
import android.util.AtomicFile
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import steam.model.SteamLibraryError
import steam.model.SteamLibraryGame
import steam.model.SteamLibraryState

class AndroidSteamLibrary(context: Context, private val signIn: AndroidSteamSignIn, private val clearLegacySecret: (String) -> Unit) {
    /**
     * `noBackupFilesDir` keeps these files out of Android auto-backup.
     */
    private val directory = java.io.File(context.noBackupFilesDir, "steam-library")
    /**
     * `SupervisorJob` means a failing load or delete does not cancel the scope's other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val storageLock = Mutex()
    private val mutable = MutableStateFlow<SteamLibraryState>(SteamLibraryState.NotLoaded)
    private var loadJob: Job? = null
    val state: StateFlow<SteamLibraryState> = mutable.asStateFlow()

    init {
        // On startup, removes the legacy secret of the account that is already signed in, off the
        // main thread.
        signIn.state.value.steamId?.let { id -> scope.launch(Dispatchers.IO) { clearLegacySecret("steam-library:$id") } }
    }

    internal fun accountId(): String? = signIn.state.value.steamId

    fun load() {
        val steamId = signIn.state.value.steamId ?: return
        // `load` runs at most once per reset: it returns early while a load is active or once any
        // non-`NotLoaded` state is set.
        if (loadJob?.isActive == true || mutable.value != SteamLibraryState.NotLoaded) return
        if (signIn.state.value.libraryLinked.not()) {
            mutable.value = SteamLibraryState.NeedsSync
            return
        }
        loadJob = scope.launch {
            val loaded: SteamLibraryState = withContext(Dispatchers.IO) {
                storageLock.withLock {
                    try {
                        SteamLibraryState.Ready(readSnapshot(steamId))
                    } catch (error: FileNotFoundException) {
                        // No snapshot stored yet for this account.
                        SteamLibraryState.NeedsSync
                    } catch (error: Exception) {
                        // Any other failure, such as malformed JSON, is reported as a storage
                        // error and is not treated as a missing snapshot.
                        SteamLibraryState.Failed(SteamLibraryError.STORAGE)
                    }
                }
            }
            // Drop the result if the account or state changed while loading.
            if (signIn.state.value.steamId == steamId && mutable.value == SteamLibraryState.NotLoaded) {
                mutable.value = loaded
            }
        }
    }

    internal suspend fun savedGames(id: String): List<SteamLibraryGame>? = withContext(Dispatchers.IO) {
        storageLock.withLock { runCatching { readSnapshot(id) }.getOrNull() }
    }

    internal suspend fun connectAccount(id: String, persistSession: () -> Unit) {
        // The id must be exactly 17 digits, or `check` throws `IllegalStateException`.
        check(Regex("[0-9]{17}").matches(id))
        withContext(Dispatchers.IO) { storageLock.withLock { persistSession() } }
        // The session is persisted before the state is reset, so a `load` started after
        // `signIn.complete` already sees the new account.
        withContext(Dispatchers.Main.immediate) {
            loadJob?.cancel()
            mutable.value = SteamLibraryState.NotLoaded
            signIn.complete(id)
        }
    }

    internal suspend fun complete(id: String, games: List<SteamLibraryGame>) {
        check(Regex("[0-9]{17}").matches(id))
        withContext(Dispatchers.IO) { storageLock.withLock { write(id, games) } }
        withContext(Dispatchers.Main.immediate) {
            // The snapshot is written in every case, but `Ready` is published only if this account
            // is still the signed-in one.
            if (accountId() == id) mutable.value = SteamLibraryState.Ready(games)
        }
    }

    fun disconnect() {
        val steamId = signIn.state.value.steamId
        // Sign-out and the state reset happen at once; the file deletion runs later under the
        // lock.
        loadJob?.cancel(); signIn.disconnect(); mutable.value = SteamLibraryState.NotLoaded
        steamId?.let { id ->
            scope.launch(Dispatchers.IO) {
                storageLock.withLock {
                    snapshot(id).delete()
                    // Also deletes a `<id>.json` file next to the synced snapshot.
                    java.io.File(directory, "$id.json").delete()
                    clearLegacySecret("steam-library:$id")
                }
            }
        }
    }

    private fun snapshot(id: String): AtomicFile = AtomicFile(java.io.File(directory, "$id.synced.json"))

    private fun readSnapshot(id: String): List<SteamLibraryGame> = steamLibraryGames(
        snapshot(id).openRead().bufferedReader().use { JSONArray(it.readText()) },
    )

    private fun write(id: String, games: List<SteamLibraryGame>) {
        // Throws if the directory is missing and cannot be created.
        check(directory.isDirectory || directory.mkdirs())
        val array = JSONArray()
        games.forEach { game -> array.put(JSONObject().put("appid", game.appId).put("name", game.title)) }
        val store = snapshot(id)
        val stream = store.startWrite()
        try {
            stream.write(array.toString().toByteArray())
            // `finishWrite` commits the new content, and only then does it replace the old
            // snapshot.
            store.finishWrite(stream)
        } catch (error: Throwable) {
            // Discards the partial write, leaves the previous snapshot as it was, and rethrows to
            // the caller of `complete`.
            store.failWrite(stream)
            throw error
        }
    }
}

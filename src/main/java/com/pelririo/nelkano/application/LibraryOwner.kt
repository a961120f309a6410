/*
 * Keeps the game library as a single state flow and routes every change through it: renames, play
 * history, play time, capture artwork, reloads, imports and deletions. A `mutex` pairs each
 * repository write with its matching state update, while `importRequests` runs one import at a
 * time and makes deletion refuse to run during an import. Play time comes from a session flow: an
 * interval starts when a game starts running and is saved when it stops, pauses or is replaced. An
 * import first goes through the operation pipeline, which calls back into the native importer.
 * Afterwards the list is reloaded, the import revision is bumped when new games appear, and the
 * transfer phase is closed.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameDeletion
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.GameImporter
import com.pelririo.nelkano.domain.LibraryRepository
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.domain.validatedGameTitle
import kotlin.time.Clock
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

class LibraryOwner internal constructor(
    private val repository: LibraryRepository,
    private val importer: GameImporter,
    private val scope: CoroutineScope,
    internal val operations: ApplicationOperationPipeline = ApplicationOperationPipeline(),
) {
    /**
     * State changes use `update`, so each change is applied to the latest state and is not lost
     * when two changes run concurrently; outside code only sees the read-only `state` view.
     */
    internal val mutable = MutableStateFlow(LibraryState())
    val state: StateFlow<LibraryState> = mutable.asStateFlow()
    private val mutex = Mutex()
    /**
     * Held for the whole of an import, so later imports wait their turn; `delete` uses `tryLock`
     * on it, so it fails at once instead of waiting.
     */
    internal val importRequests = Mutex()
    /**
     * Set only after `importRequests` is acquired, so `cancelImport` reaches the running import
     * and not one still waiting in line.
     */
    internal val activeImport = MutableStateFlow<Job?>(null)

    /**
     * The title is validated before the lookup, and the lookup runs before the repository call. An
     * invalid title or a game that is no longer listed throws without writing anything, and the
     * list is patched in memory instead of reloaded.
     */
    suspend fun rename(id: GameId, value: String): GameDescriptor = mutex.withLock {
        val name = validatedGameTitle(value)
        val current = mutable.value.games.find { it.id == id } ?: error("El juego ya no está en la biblioteca.")
        repository.rename(id, name)
        val updated = current.copy(title = name)
        mutable.update { state -> state.copy(games = state.games.map { if (it.id == id) updated else it }) }
        updated
    }

    /**
     * Replaces the whole artwork map, so entries for any other game are dropped. Game value "g1"
     * with order key "0" becomes the key "g1:capture:0".
     */
    suspend fun publishCaptureArtwork(game: GameId, images: Map<String, VideoScreen>) = mutex.withLock {
        mutable.update { state ->
            state.copy(captureArtwork = images.mapKeys { (order, _) -> "${game.value}:capture:$order" })
        }
    }

    /**
     * The full list is reloaded so every field the repository changes shows up.
     * `CancellationException` is rethrown before the general catch, which would otherwise swallow
     * cancellation; any other failure only sets a message.
     */
    suspend fun recordPlayed(id: GameId) = mutex.withLock {
        try {
            repository.markPlayed(id, Clock.System.now().toEpochMilliseconds())
            val games = repository.games()
            mutable.update { it.copy(games = games) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            mutable.update { it.copy(message = "No se pudo actualizar el historial de juegos.") }
        }
    }

    /**
     * Each call launches one more collector in `scope`. Time is counted only while a session is
     * `Active` and not paused. For example, game A running for 90 s and then pausing calls
     * `addPlayTime(A, 90000)`, and resuming starts a fresh mark.
     */
    fun trackPlayTime(sessions: StateFlow<SessionState>, clock: TimeSource = TimeSource.Monotonic) {
        scope.launch {
            var activeMark: TimeMark? = null
            var activeGame: GameId? = null
            sessions.collect { state ->
                val running = (state as? SessionState.Active)?.takeUnless { it.paused }
                val game = running?.game?.id
                if (game != activeGame) {
                    val mark = activeMark
                    val previousGame = activeGame
                    // Persist the time spent on the game that just stopped running.
                    if (mark != null && previousGame != null) {
                        // The save is not interrupted if the collecting coroutine is cancelled
                        // while it runs.
                        withContext(NonCancellable) {
                            addPlayTime(previousGame, mark.elapsedNow().inWholeMilliseconds)
                        }
                    }
                    activeGame = game
                    // The mark is null while nothing is running, so the next change saves nothing
                    // for that idle span.
                    activeMark = game?.let { clock.markNow() }
                }
            }
        }
    }

    /**
     * Adds the same amount in the repository and in memory, so 60000 ms stored plus 90000 ms gives
     * 150000 without a reload. Returns false when the write fails.
     */
    internal suspend fun addPlayTime(id: GameId, elapsedMillis: Long) = mutex.withLock {
        try {
            repository.addPlayTime(id, elapsedMillis)
            mutable.update { state ->
                state.copy(games = state.games.map {
                    if (it.id == id) it.copy(playMillis = it.playMillis + elapsedMillis) else it
                })
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            mutable.update { it.copy(message = "No se pudo guardar el tiempo jugado.") }
            false
        }
    }

    /**
     * Fire-and-forget; overlapping requests queue on `importRequests`.
     */
    fun requestImport(references: List<ResourceRef>) {
        scope.launch { import(references) }
    }

    fun cancelImport() {
        activeImport.value?.cancel()
    }

    /**
     * A game the repository no longer finds is left in the state unchanged, and the result is
     * null. Unlike `refresh`, errors propagate to the caller.
     */
    suspend fun refreshGame(id: GameId): GameDescriptor? = mutex.withLock {
        val refreshed = repository.find(id)
        if (refreshed != null) {
            mutable.update { state ->
                state.copy(games = state.games.map { if (it.id == id) refreshed else it })
            }
        }
        refreshed
    }

    suspend fun refresh() = mutex.withLock {
        try {
            val games = repository.games()
            mutable.update { it.copy(games = games) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            mutable.update { it.copy(message = "No se pudo leer la biblioteca.") }
        }
    }

    /**
     * `coroutineScope` gives this import its own `Job`, which is what `cancelImport` cancels.
     */
    suspend fun import(references: List<ResourceRef>) = coroutineScope {
        importRequests.withLock {
            val job = requireNotNull(currentCoroutineContext()[Job])
            activeImport.value = job
            try {
                // Snapshot taken before anything changes, so `updateImportRevision` can tell which
                // games are new.
                val previous = mutable.value
                importThroughProvider(references, previous)
            } finally {
                // `compareAndSet` clears only this import's job. Runs on every exit, but reports
                // CANCELLED only if the phase was left at IMPORTING, meaning no COMPLETE or FAILED
                // result replaced it.
                if (activeImport.compareAndSet(job, null)) {
                    mutable.update { state ->
                        if (state.importTransfer?.phase == LocalImportPhase.IMPORTING) {
                            state.copy(
                                importTransfer = LocalImportTransfer(
                                    LocalImportPhase.CANCELLED,
                                    state.importingName,
                                    "Importación cancelada.",
                                ),
                            )
                        } else {
                            state
                        }
                    }
                }
            }
        }
    }

    internal suspend fun importThroughProvider(references: List<ResourceRef>, previous: LibraryState) {
        // The pipeline only ever sees the keys "input-0", "input-1" and so on; the callback maps
        // the names it is handed back to the references.
        val references = references.mapIndexed { index, reference -> "input-$index" to reference }.toMap()
        try {
            operations.unitOperation(
                "library.import",
                JsonArray(references.keys.map(::JsonPrimitive)),
            ) { arguments ->
                val requested = arguments.map(SessionServiceArguments::string)
                // Duplicate or unknown names fail `require`; the resulting exception is caught
                // below and reported as FAILED.
                require(requested.distinct().size == requested.size && requested.all(references::containsKey)) {
                    "import-reference-unavailable"
                }
                importNative(requested.map { references.getValue(it) })
            }
            // `refresh` handles its own errors, so a failed reload does not turn the import into a
            // failure.
            refresh()
            updateImportRevision(previous)
            // `importNative` normally sets COMPLETE or FAILED through `finishImport`, so this only
            // changes a transfer still shown as IMPORTING.
            mutable.update { state ->
                if (state.importTransfer?.phase == LocalImportPhase.IMPORTING) {
                    state.copy(
                        importTransfer = LocalImportTransfer(
                            LocalImportPhase.COMPLETE,
                            state.importingName,
                            "Importación completada.",
                        ),
                    )
                } else {
                    state
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            finishImport(
                LocalImportPhase.FAILED,
                "Un módulo no pudo completar la importación. Revisa los módulos activos.",
            )
        }
    }

    /**
     * Bumps the revision only if nothing bumped it since the snapshot and at least one id is new.
     * Revision 3 with ids {a} becoming {a,b} gives 4; if `importNative` already set 4, nothing
     * changes.
     */
    internal fun updateImportRevision(previous: LibraryState) {
        val previousIds = previous.games.map { it.id }.toSet()
        mutable.update { state ->
            if (state.importRevision == previous.importRevision && state.games.any { it.id !in previousIds }) {
                state.copy(importRevision = previous.importRevision + 1)
            } else {
                state
            }
        }
    }

    /**
     * Each group is imported on its own, and a failing group is recorded in `failures` while the
     * rest continue. The group index shown is 1-based, so the first of three groups appears as 1
     * of 3.
     */
    internal suspend fun importNative(references: List<ResourceRef>) {
        var imported = 0
        val failures = mutableListOf<String>()
        try {
            val groups = importer.groups(references)
            groups.forEachIndexed { index, group ->
                try {
                    val displayName = importer.displayName(group.first())
                    mutable.update {
                        it.copy(
                            importingName = displayName,
                            importTransfer = LocalImportTransfer(
                                phase = LocalImportPhase.IMPORTING,
                                name = displayName,
                                groupIndex = index + 1,
                                totalGroups = groups.size,
                            ),
                        )
                    }
                    // The progress callback patches only `copying` on the current transfer; if the
                    // transfer is null, it stays null.
                    val added = importer.importGames(group) { progress ->
                        mutable.update {
                            it.copy(
                                importTransfer = it.importTransfer?.copy(
                                    copying = progress,
                                ),
                            )
                        }
                    }
                    imported += added.size
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (failure: Exception) {
                    // Messages are collected so one summary can report every failing group.
                    failures += failure.message ?: "No se pudo importar el archivo"
                }
            }
            // Only the final reload takes `mutex`, so it cannot interleave with a rename or
            // deletion writing the repository.
            mutex.withLock {
                val games = repository.games()
                mutable.update { state ->
                    state.copy(
                        games = games,
                        importRevision = state.importRevision + if (imported > 0) 1 else 0,
                    )
                }
            }
            // Two imported with failures "x" and "x" gives "2 importado(s). x", because duplicate
            // messages are merged.
            val message = if (failures.isEmpty()) {
                "$imported juego(s) importado(s)."
            } else {
                "$imported importado(s). ${failures.distinct().joinToString(" ")}"
            }
            // Any failed group marks the whole import FAILED, even when some games were added.
            finishImport(if (failures.isEmpty()) LocalImportPhase.COMPLETE else LocalImportPhase.FAILED, message, imported)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Reached when `groups` itself fails, before any group is imported.
            finishImport(LocalImportPhase.FAILED, error.message ?: "No se pudo preparar la importación.")
        }
    }

    /**
     * Builds a new transfer that keeps only the name, so the group counters and copy progress are
     * cleared. `importedGames` stays null on paths that did not count games.
     */
    private fun finishImport(phase: LocalImportPhase, message: String, importedGames: Int? = null) {
        mutable.update { state ->
            state.copy(
                message = message,
                importTransfer = LocalImportTransfer(
                    phase = phase,
                    name = state.importingName,
                    message = message,
                    importedGames = importedGames,
                ),
            )
        }
    }

    suspend fun delete(ids: List<GameId>, deletion: GameDeletion) {
        // A failed check throws `IllegalStateException` before the `try`, so `unlock` only runs
        // when the lock was actually taken. While held, new imports wait until the deletion
        // finishes.
        check(importRequests.tryLock()) { "Espera a que termine la importación para eliminar juegos." }
        try {
            mutex.withLock {
                deletion.delete(ids)
                val games = repository.games()
                mutable.update { it.copy(games = games) }
            }
        } finally {
            importRequests.unlock()
        }
    }

    /**
     * Clears only the general message; the transfer keeps its own copy.
     */
    fun clearMessage() = mutable.update { it.copy(message = null) }
}

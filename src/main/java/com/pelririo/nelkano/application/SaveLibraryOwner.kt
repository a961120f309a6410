/*
 * Keeps the list of save states for games that allow them and publishes it through state. Entries
 * come from the default storage, bound to the game's system core, and from each further binding
 * that storage reports for the game. Every operation takes one mutex, so refreshes, descriptor
 * updates and deletions never interleave on the list.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.LibraryRepository
import com.pelririo.nelkano.domain.SaveStorage
import com.pelririo.nelkano.domain.allowsSaveStates
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SaveLibraryOwner(
    private val library: LibraryRepository,
    private val storage: SaveStorage
) {
    private val mutable = MutableStateFlow<List<SavedGame>>(emptyList())
    val state: StateFlow<List<SavedGame>> = mutable.asStateFlow()
    val gallery: GalleryOwner = GalleryOwner(storage)
    private val mutex = Mutex()

    /**
     * Rebuilds the whole list; passing knownGames skips the library lookup.
     */
    suspend fun refresh(knownGames: List<GameDescriptor>? = null) = mutex.withLock {
        mutable.value = (knownGames ?: library.games()).let { games ->
            val supportedGames = games.filter { it.allowsSaveStates() }
            // One batched lookup for all supported ids; a game missing from the result gets no
            // default entries but still gets its external ones.
            val slotsByGame = storage.slotsForGames(supportedGames.map { it.id })
            buildList {
                supportedGames.forEach { game ->
                    val slots = slotsByGame[game.id].orEmpty()
                    slots.forEach { slot -> add(
                        SavedGame(game, slot, storage.thumbnail(game.id, slot),
                        storage.ageSeconds(game.id, slot), CoreBinding(game.systemId)))
                    }
                    addAll(external(game))
                }
            }
        }
    }

    suspend fun refreshGame(id: GameId) = mutex.withLock {
        val game = library.find(id)
        val replacement = if (game == null || !game.allowsSaveStates()) emptyList() else
            storage.slots(id).map { SavedGame(game, it, storage.thumbnail(id, it), storage.ageSeconds(id, it), CoreBinding(game.systemId)) } + external(game)
        // Drops the game's old entries and appends the new ones at the end, so its entries move;
        // if the game is gone or no longer allows saves, they just disappear.
        mutable.value = mutable.value.filterNot { it.game.id == id } + replacement
    }

    suspend fun updateGame(game: GameDescriptor) = mutex.withLock {
        // Only the descriptor is swapped; slots, thumbnails and ages stay as they were.
        mutable.value = mutable.value.map { if (it.game.id == game.id) it.copy(game = game) else it }
    }

    suspend fun delete(ids: List<String>) = mutex.withLock {
        require(ids.isNotEmpty()) { "No hay savestates seleccionados." }
        val requested = ids.toSet()
        val targets = mutable.value.filter { it.id in requested }
        // Compared against the deduplicated set, so if any id is no longer listed nothing is
        // removed: ids a and b with only a listed give 1 target against 2 requested.
        require(targets.size == requested.size) { "La lista de guardados ha cambiado. Selecciona de nuevo los savestates." }
        // Once started, the batch runs to the end even if the caller is cancelled.
        withContext(NonCancellable) {
            var failed = 0
            targets.forEach { item ->
                try {
                    storage.forBinding(item.binding).remove(item.game.id, item.slot)
                    mutable.value = mutable.value.filterNot { it.id == item.id }
                } catch (e: Exception) {
                    failed++
                    // The removal may still have taken effect; drop the entry if its slot is gone.
                    try {
                        if (!storage.forBinding(item.binding).slots(item.game.id).contains(item.slot)) {
                            mutable.value = mutable.value.filterNot { it.id == item.id }
                        }
                    } catch (e: Exception) { Unit }
                }
            }
            // Raised only after every target was tried; entries already removed stay removed.
            if (failed > 0) error("No se pudo completar el borrado de $failed savestate(s).")
        }
    }

    /**
     * Each entry keeps its own binding, which delete uses to pick the storage.
     */
    private suspend fun external(game: GameDescriptor): List<SavedGame> = storage.bindings(game.id).flatMap { binding ->
        val bindingStorage = storage.forBinding(binding)
        bindingStorage.slots(game.id).map {
            SavedGame(game, it, bindingStorage.thumbnail(game.id, it), bindingStorage.ageSeconds(game.id, it), binding)
        }
    }
}

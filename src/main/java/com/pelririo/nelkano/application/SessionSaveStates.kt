/*
 * Keeps track of which save storage the session uses and moves save states through it. bind
 * narrows storage to a core binding, and clear returns it to the root. A read unwraps the engine
 * envelope and then the module envelope. A write wraps the captured bytes in the reverse order and
 * stores them with a thumbnail. Open-time reads derive their namespace from the root and the given
 * binding, not from the active storage.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CapturedSave
import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.SaveStorage
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.VideoFrame

/** Tracks the active save namespace and resolves open-time namespaces. */
internal class SessionSaveStates(
    private val root: SaveStorage,
    private val modules: ModuleSavePolicy,
) {
    private var storage = root

    fun bind(binding: CoreBinding) {
        storage = root.forBinding(binding)
    }

    fun clear() {
        storage = root
    }

    suspend fun slots(game: GameId): List<Int> = storage.slots(game)

    suspend fun readActive(game: GameId, slot: Int, binding: CoreBinding?): ModuleSaveEnvelope.Decoded? =
        read(storage, game, slot, binding)

    suspend fun readForOpen(game: GameId, slot: Int, binding: CoreBinding?): ModuleSaveEnvelope.Decoded =
        read(root.forBinding(binding), game, slot, binding) ?: error("save-not-found")

    private suspend fun read(
        source: SaveStorage,
        game: GameId,
        slot: Int,
        binding: CoreBinding?,
    ): ModuleSaveEnvelope.Decoded? =
        source.read(game, slot)?.let {
            ModuleSaveEnvelope.decode(EngineSaveEnvelope.decode(it, binding))
        }
    suspend fun write(current: SessionState.Active, slot: Int, captured: CapturedSave): List<Int> {
            val gameId = current.game.id
            val moduleEnvelope = ModuleSaveEnvelope.encode(
                bytes = captured.bytes,
                owners = modules.requirements(gameId),
                fresh = modules.freshRequirements(gameId),
            )
            val serialized = EngineSaveEnvelope.encode(moduleEnvelope, current.binding)
            val currentFrame = current.frame
            storage.writeCaptured(
                gameId,
                slot,
                serialized,
                saveThumbnailFrame(current.game.systemId, captured.frame ?: currentFrame),
            )
            // Lists the slots again after the write, so the caller gets the updated set.
            return slots(gameId)
    }

    fun canAutosave(current: SessionState.Active, expected: SessionReference): Boolean {
            // With no current frame, autosave is refused at once. Otherwise it needs the expected
            // session, no pause, save-state capability and a frame that allows saving.
            val currentFrame = current.frame ?: return false
            return current.session == expected &&
                !current.paused &&
                CoreCapability.SAVE_STATES in current.capabilities &&
                currentFrame.canSave
    }
}

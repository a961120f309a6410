/*
 * Restores an active session from a save slot and writes each state change into the shared Ref
 * holder the caller reads; returns false only when no save exists.
 */
package com.pelririo.nelkano.application

import kotlin.jvm.internal.Ref

internal suspend fun SessionOwner.restoreLocked(
    loaded: ModuleSaveEnvelope.Decoded?,
    current: Ref.ObjectRef<SessionState.Active>,
    slot: Int,
): Boolean {
    // A save passed in is used directly; otherwise the active save for this game, slot and binding
    // is read.
    val decoded = loaded ?: saveStates.readActive(
        game = current.element.game.id,
        slot = slot,
        binding = current.element.binding,
    )
    // With no save, the slot is removed from the known slots and false is returned before the
    // session is restored.
    if (decoded == null) {
        mutable.value = current.element.copy(
            slots = current.element.slots - slot,
            message = "No se pudo cargar la partida. El estado del slot $slot ya no está disponible.",
        )
        return false
    }
    moduleSavePolicy.validate(current.element.game.id, decoded)
    current.element = invalidateEmulationSpeedLocked(current.element)
    try {
        clearTimelineLocked()
        invalidateKeyboardInputs()
        session!!.restore(decoded.bytes)
        moduleSavePolicy.loaded(current.element.game.id, decoded)
        reapplyModuleInputLocked()
    } catch (thrown: Throwable) {
        // The emulation speed epoch advances even when restoring fails.
        advanceEmulationSpeedEpochLocked()
        throw thrown
    }
    // The success path advances the epoch as well, so both outcomes end with a new speed epoch.
    advanceEmulationSpeedEpochLocked()
    current.element = refreshPausedFrameLocked(current.element).copy(
        keyboardEpoch = keyboardInputs.currentEpoch,
    )
    transitionAudio(current.element.session, current.element.paused)
    mutable.value = current.element.copy(
        message = "Cargado del slot $slot",
        presentation = (current.element.presentation ?: PlayerPresentation())
            .copy(selectedSlot = slot),
    )
    notify("save-loaded", current.element, slot)
    return true
}

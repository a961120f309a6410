/*
 * Tracks which key codes a session holds, drawn from touch controls, physical keys and named
 * module owners, with console keys kept apart per owner. Changes enter through update, setPhysical
 * or setModule, and heldKeys joins those three sources for isPressed and timelineInput. setModule
 * and setSharedConsole compare snapshots taken before and after each change, so callers get only
 * the codes whose combined state flipped.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreTimelineCapabilities
import com.pelririo.nelkano.domain.TimelineInput
import com.pelririo.nelkano.domain.TimelineTouch

class SessionKeyState {
    private val touch = TouchGameKeyOwners()
    private val physical = mutableSetOf<Int>()
    private val modules = mutableMapOf<String, MutableSet<Int>>()
    private val sharedConsole = mutableMapOf<String, MutableSet<Int>>()

    /**
     * Physical keys are left out, so this only says whether a non-physical source still holds
     * keys.
     */
    val hasTouchOrModuleKeys: Boolean get() = touch.keys.isNotEmpty() || modules.isNotEmpty()

    fun clearTouch() = touch.clear()
    fun clearPhysicalModuleAndConsole() { physical.clear(); modules.clear(); sharedConsole.clear() }
    fun setPhysical(code: Int, pressed: Boolean) { if (pressed) physical += code else physical -= code }
    /**
     * With a touch context, the touch owners decide the returned codes, using touchOriginalCode
     * when it is given. Otherwise the code is tracked as physical and returned alone.
     */
    fun update(request: SessionKeyRequest): Set<Int> =
        request.touchContext?.let { touch.update(it, request.touchOriginalCode ?: request.code, request.code, request.pressed) }
            ?: run { setPhysical(request.code, request.pressed); setOf(request.code) }
    fun releaseTouch(context: TouchControlContext): Set<Int> = touch.remove(context)
    fun isPressed(code: Int): Boolean = code in physical || code in touch.keys || modules.any { code in it.value }
    fun heldKeys(): Set<Int> = physical + touch.keys + modules.flatMap { it.value }
    fun setModule(owner: String, buttons: List<Pair<Int, Boolean>>): ModuleUpdate {
        // At most 32 module owners are allowed, though an existing owner can always update.
        require(owner in modules || modules.size < 32) { "module-input-owner-limit" }
        val held = heldKeys(); val next = modules.getOrPut(owner) { mutableSetOf() }
        for ((code, pressed) in buttons) if (pressed) next += code else next -= code
        // Empty owners are dropped, so hasTouchOrModuleKeys and the owner limit only see owners
        // that hold keys.
        if (next.isEmpty()) modules.remove(owner)
        // Example: if physical holds 5 and the module presses 5, then 5 is held both before and
        // after, so it is not reported as changed.
        val nextHeld = heldKeys()
        // Only the touched codes whose overall held state flipped are reported.
        return ModuleUpdate(next.sorted(), buttons.map { it.first }.filter { (it in held) != (it in nextHeld) }.map { it to (it in nextHeld) })
    }
    fun releaseModule(owner: String): Set<Int>? = modules.remove(owner)

    fun setSharedConsole(owner: String, keys: Set<Int>): List<Pair<Int, Boolean>> {
        val before = sharedConsole.values.flatten().toSet()
        if (keys.isEmpty()) sharedConsole.remove(owner) else {
            // Console keys are not part of heldKeys. Up to four owners are allowed, and an empty
            // set removes the owner.
            require(owner in sharedConsole || sharedConsole.size < 4)
            sharedConsole[owner] = keys.toMutableSet()
        }
        val after = sharedConsole.values.flatten().toSet()
        // Codes whose held state across all console owners changed, with their new state.
        return (before + after).filter { (it in before) != (it in after) }.map { it to (it in after) }
    }

    fun timelineInput(capabilities: CoreTimelineCapabilities, touchPosition: TimelineTouch?): TimelineInput {
        val inputCodes = capabilities.inputCodes.toSet()
        fun Collection<Int>.bounded() = filter { it in inputCodes }.sorted()
        return TimelineInput(
            keys = heldKeys().bounded(),
            touch = touchPosition.takeIf { capabilities.touch },
            physicalKeys = (physical + touch.keys).bounded(),
            moduleKeys = modules.mapValues { (_, codes) -> codes.bounded() },
        )
    }
    data class ModuleUpdate(val held: List<Int>, val changed: List<Pair<Int, Boolean>>)
}

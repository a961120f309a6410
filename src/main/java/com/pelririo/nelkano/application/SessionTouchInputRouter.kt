/*
 * Turns touch-control events into gamepad and keyboard callbacks by queuing them on an unbounded
 * channel and applying them on one coroutine in submission order. Held controls are tracked by
 * control id for a single active context. Each button event recomputes the gamepad codes and
 * keyboard keys and emits only the differences. A context switch, a release of the active context,
 * or invalidate() clears the context: key-up for each held gamepad code, then releaseGameKeys,
 * then an empty keyboard set. Release events and invalidate() close their context right away at
 * submit time, before the queued command runs.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreControlBinding
import com.pelririo.nelkano.domain.CoreKeyboardKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SessionTouchInputRouter(
    scope: CoroutineScope,
    private val gameKey: (TouchControlContext, Int, Boolean) -> Unit,
    private val keyboard: (TouchControlContext, Set<CoreKeyboardKey>, Boolean) -> Unit,
    private val releaseGameKeys: (TouchControlContext) -> Unit = {},
) {
    private sealed interface Command {
        data class Event(val value: TouchControlEvent) : Command
        data object Clear : Command
    }

    private val commands = Channel<Command>(Channel.UNLIMITED)
    private val current = MutableStateFlow<TouchControlContext?>(null)
    // Insertion-ordered map from control id to binding, read and written only by the consumer
    // coroutine through deliver and clear.
    private val held = linkedMapOf<String, CoreControlBinding>()

    init {
        // Commands are handled one at a time, in submission order.
        scope.launch {
            try {
                for (command in commands) {
                    when (command) {
                        is Command.Event -> deliver(command.value)
                        Command.Clear -> clear()
                    }
                }
            } finally {
                commands.cancel()
            }
        }
    }

    fun submit(event: TouchControlEvent) {
        if (event is TouchControlEvent.Release) event.context.close()
        // On an unlimited channel, trySend fails only once the loop's finally has cancelled the
        // channel, and that result is ignored here.
        commands.trySend(Command.Event(event))
    }

    private fun gamepadCodes(): Set<Int> =
        held.values.filterIsInstance<CoreControlBinding.Gamepad>()
            .map { it.key.code }.toSet()

    private fun keyboardKeys(): Set<CoreKeyboardKey> =
        held.values.filterIsInstance<CoreControlBinding.Keyboard>()
            .map { it.key }.toSet()

    private fun clear() {
        current.value?.close()
        current.value?.let { context ->
            gamepadCodes().forEach { gameKey(context, it, false) }
            releaseGameKeys(context); keyboard(context, emptySet(), true)
        }
        held.clear(); current.value = null
    }

    fun invalidate() {
        current.value?.close()
        commands.trySend(Command.Clear)
    }

    private fun deliver(event: TouchControlEvent) {
        when (event) {
            is TouchControlEvent.Release -> if (current.value === event.context) clear()
            is TouchControlEvent.Button -> if (event.context.isActive) {
                // Control ids are 1..256 chars; at most 128 controls are held at once.
                require(event.controlId.length in 1..256)
                if (current.value !== event.context) { clear(); current.value = event.context }
                // Taking snapshots before the change lets one event emit only the differences; for
                // example, if two controls share gamepad code 5, it stays pressed until both are
                // lifted.
                val previous = gamepadCodes()
                val previousKeys = keyboardKeys()
                if (event.pressed) {
                    require(event.controlId in held || held.size < 128)
                    held[event.controlId] = event.binding
                } else held.remove(event.controlId)
                val next = gamepadCodes()
                val nextKeys = keyboardKeys()
                (previous - next).forEach { gameKey(event.context, it, false) }
                (next - previous).forEach { gameKey(event.context, it, true) }
                // The keyboard callback gets the whole held key set, not a delta.
                if (previousKeys != nextKeys) keyboard(event.context, nextKeys, false)
            }
            else -> {}
        }
    }
}

/*
 * Screens register layers under identity tokens. send stamps each action with the active layer's
 * token and emits it on a shared flow, while modalOpen reports whether any registered layer is
 * modal. Registering a token again moves it to the top.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Routes gamepad actions to the topmost modal layer, or to the topmost layer when none is modal. */
class GamepadUiEvents {
    private data class Layer(val token: Any, val modal: Boolean)
    private val layers = MutableStateFlow<List<Layer>>(emptyList())
    /**
     * tryEmit never blocks; beyond 64 unconsumed events, the oldest one is discarded.
     */
    private val mutable = MutableSharedFlow<GamepadUiEvent>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<GamepadUiEvent> = mutable.asSharedFlow()
    private val modal = MutableStateFlow(false)
    val modalOpen: StateFlow<Boolean> = modal.asStateFlow()

    private fun active(): Layer? = layers.value.lastOrNull { it.modal } ?: layers.value.lastOrNull()

    fun send(action: GamepadUiAction) {
        mutable.tryEmit(GamepadUiEvent(action, active()?.token))
    }

    fun registerLayer(token: Any, isModal: Boolean) {
        // The identity comparison (===) means that tokens which are equal but distinct count as
        // separate layers.
        layers.update { current -> current.filterNot { it.token === token } + Layer(token, isModal) }
        modal.value = layers.value.any { it.modal }
    }

    fun unregisterLayer(token: Any) {
        layers.update { current -> current.filterNot { it.token === token } }
        modal.value = layers.value.any { it.modal }
    }
}

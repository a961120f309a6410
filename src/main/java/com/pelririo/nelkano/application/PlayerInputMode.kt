/*
 * Holds touch-control visibility as a read-only flow that starts visible; touch input or a
 * controller disconnect shows the controls, while active controller input hides them.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerInputMode {
    private val touchVisible = MutableStateFlow(true)
    val touchControlsVisible: StateFlow<Boolean> = touchVisible.asStateFlow()

    fun controllerInput(active: Boolean) {
        // Inactive input leaves visibility unchanged.
        if (active) touchVisible.value = false
    }

    fun touchInput() {
        touchVisible.value = true
    }

    fun controllerDisconnected() {
        touchVisible.value = true
    }
}

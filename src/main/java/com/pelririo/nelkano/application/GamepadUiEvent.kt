/*
 * Pairs an action with the receiving layer's token, which is null when no layer is registered.
 */
package com.pelririo.nelkano.application

data class GamepadUiEvent(val action: GamepadUiAction, val target: Any?)

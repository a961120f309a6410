/*
 * Sealed choice between a gamepad key and a keyboard key, so a when-expression can cover both
 * cases exhaustively.
 */
package com.pelririo.nelkano.domain

sealed interface CoreControlBinding {
    data class Gamepad(val key: CoreGameKey) : CoreControlBinding
    data class Keyboard(val key: CoreKeyboardKey) : CoreControlBinding
}

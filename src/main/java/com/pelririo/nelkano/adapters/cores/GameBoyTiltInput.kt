/*
 * Turns the d-pad into tilt while SELECT is held. Each key change resends all four directions and
 * both tilt axes from held and modifier, and SELECT itself is never pressed on the joypad.
 */
package com.pelririo.nelkano.adapters.cores

import core.gameboy.shared.joypad.Button

class GameBoyTiltInput(private val button: (Button, Boolean) -> Unit, private val tilt: (x: Int, y: Int) -> Unit) {
    private val held = linkedSetOf<Button>()
    private var modifier = false

    fun key(key: Button, pressed: Boolean): Boolean {
        when (key) {
            Button.SELECT -> modifier = pressed
            in directions -> if (pressed) held += key else held.remove(key)
            else -> return false
        }; update(); return true
    }

    fun clear() { held.clear(); modifier = false; button(Button.SELECT, false); update() }

    private fun update() {
        directions.forEach { button(it, !modifier && it in held) }
        tilt(axis(Button.RIGHT, Button.LEFT), axis(Button.DOWN, Button.UP))
    }

    /**
     * With the modifier on, DOWN alone gives y = 112 and UP alone gives -112. Opposite keys held
     * together cancel to 0.
     */
    private fun axis(positive: Button, negative: Button) =
        if (modifier) ((if (positive in held) 1 else 0) - (if (negative in held) 1 else 0)) * 112 else 0

    private companion object { val directions = listOf(Button.UP, Button.DOWN, Button.LEFT, Button.RIGHT) }
}

/*
 * Holds one GameCube pad's state, with sticks defaulting to 128 and buttons and triggers to zero.
 */
package com.pelririo.nelkano.domain

data class GameCubePad(
    val connected: Boolean = false,
    val buttons: Int = 0,
    val stickX: Int = 128,
    val stickY: Int = 128,
    val cX: Int = 128,
    val cY: Int = 128,
    val left: Int = 0,
    val right: Int = 0
) {
    /**
     * Keeps only the connection flag, resetting buttons, sticks and triggers to defaults.
     */
    fun neutral() = GameCubePad(connected = connected)
    companion object {
        val disconnected = List(4) { GameCubePad() }
    }
}

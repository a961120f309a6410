/*
 * Pairs a control with an integer left, top, right and bottom box and an optional icon.
 */
package com.pelririo.nelkano.ui.screens.player

data class PlayerControlRenderItem(
    val control: PlayerControl,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val moduleIcon: PlayerControlIcon? = null,
)

/*
 * Holds a control's position, scale and visibility.
 */
package com.pelririo.nelkano.ui.screens.player

data class ControlPosition(
    val x: Float,
    val y: Float,
    val scale: Float,
    val visible: Boolean,
)

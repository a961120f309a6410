/*
 * Camera position read from two addresses, with the modulus it wraps at.
 */
package com.pelririo.nelkano.ui.screens.player

data class OverlayCamera(
    val xAddress: Int,
    val yAddress: Int,
    val x: Float,
    val y: Float,
    val modulus: Int,
)

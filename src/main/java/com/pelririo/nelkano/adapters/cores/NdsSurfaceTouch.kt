/*
 * Carries one touch position and whether it is pressed.
 */
package com.pelririo.nelkano.adapters.cores

internal data class NdsSurfaceTouch(
    val x: Int,
    val y: Int,
    val pressed: Boolean
)

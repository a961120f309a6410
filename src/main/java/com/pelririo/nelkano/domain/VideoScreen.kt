/*
 * Holds one screen's ARGB pixels, expected to number width times height.
 */
package com.pelririo.nelkano.domain

data class VideoScreen(
    val width: Int,
    val height: Int,
    val argb: IntArray,
)

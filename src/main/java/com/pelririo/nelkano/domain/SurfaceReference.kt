/*
 * Names a surface by id, with its orientation, screen mode and placement values.
 */
package com.pelririo.nelkano.domain

data class SurfaceReference(
    val id: String,
    val portrait: Boolean = true,
    val screenMode: Int = 0,
    val screenPlacement: List<Float> = emptyList(),
)

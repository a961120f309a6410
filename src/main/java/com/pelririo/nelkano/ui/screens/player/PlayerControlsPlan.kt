/*
 * Keeps its own list of render items, taken with toList, plus width, height and density, and
 * offers only a count and indexed reads.
 */
package com.pelririo.nelkano.ui.screens.player

class PlayerControlsPlan(
    items: List<PlayerControlRenderItem>,
    val width: Int,
    val height: Int,
    val density: Float,
) {
    private val items = items.toList()

    val size: Int get() = items.size

    operator fun get(index: Int): PlayerControlRenderItem = items[index]
}

/*
 * Filters touch updates so the core gets a press, its moves and a single release, and nothing once
 * closed.
 */
package com.pelririo.nelkano.adapters.cores

internal class NdsSurfaceInput(
    private val send: (Int, Int, Boolean) -> Unit
) {
    private var closed = false
    private var held = false

    fun update(point: NdsSurfaceTouch) {
        if (closed) return
        // An unpressed point is forwarded only to end a held press; repeated unpressed points are
        // dropped.
        if (point.pressed || held) send(point.x, point.y, point.pressed)
        held = point.pressed
    }

    fun release() {
        if (closed || !held) return
        held = false
        send(0, 0, false)
    }

    fun close() {
        release()
        closed = true
    }
}

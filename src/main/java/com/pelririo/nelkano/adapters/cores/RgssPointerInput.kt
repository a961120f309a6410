/*
 * Turns raw pointer updates into per-frame snapshots and queues each new press as a tap, so a
 * press and release between frames still shows up. nextFrame replays taps one at a time with a
 * release frame between them. It returns null when nothing changed. clear resets state and forces
 * the next frame out even if it equals the last.
 */
package com.pelririo.nelkano.adapters.cores

internal class RgssPointerInput {
  data class Frame(val x: Int, val y: Int, val inside: Boolean, val pressed: Boolean)

  private data class Point(val x: Int, val y: Int)

  private var x = 0
  private var y = 0
  private var inside = false
  private var held = false
  private var force = false
  private val taps = ArrayDeque<Point>()
  private var last = Frame(0, 0, false, false)

  fun update(
    x: Int,
    y: Int,
    pressed: Boolean,
  ) {
    if (pressed) {
      this.x = x
      this.y = y
      inside = true
      // Only a press after a release is queued, with at most 32 taps pending.
      if (!held && taps.size < 32) taps.addLast(Point(x, y))
    }
    // On release, x, y and inside keep their last pressed values until clear.
    held = pressed
  }

  fun clear() {
    taps.clear()
    x = 0
    y = 0
    inside = false
    held = false
    force = true
  }

  fun nextFrame(): Frame? {
    val next =
      when {
        // Release the previous press before replaying the next queued tap.
        last.pressed && taps.isNotEmpty() -> last.copy(pressed = false)
        taps.isNotEmpty() ->
          taps.removeFirst().let {
            Frame(it.x, it.y, true, true)
          }

        else -> Frame(x, y, inside, held)
      }
    if (next == last && !force) return null
    force = false
    last = next
    return next
  }
}

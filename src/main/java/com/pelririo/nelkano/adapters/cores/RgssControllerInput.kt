/*
 * Translates raw codes into input codes through a fixed table and tracks held raw codes, so an
 * input change is reported only when its combined held state flips.
 */
package com.pelririo.nelkano.adapters.cores

class RgssControllerInput {
  private val held = mutableSetOf<Int>()

  fun update(code: Int, pressed: Boolean): Pair<Int, Boolean>? {
    val inputCode = inputCode(code) ?: return null
    // Several codes may share one input; report only changes of the shared input.
    val before = held.any { inputCode(it) == inputCode }
    if (pressed) held += code else held -= code
    val after = held.any { inputCode(it) == inputCode }
    // For example, pressing 30 gives 16 to true, and pressing 30 again gives null.
    return if (before == after) null else inputCode to after
  }

  /**
   * Only mapped codes ever enter held, so each held code yields an input code.
   */
  fun releaseAll(): Set<Int> {
    val releases = held.mapNotNull(::inputCode).toSet()
    held.clear()
    return releases
  }

  private fun inputCode(code: Int): Int? = when (code) {
    30 -> 16
    16 -> 8
    17 -> 2
    18 -> 4
    19 -> 6
    20 -> 13
    21 -> 12
    22 -> 11
    23 -> 15
    24 -> 17
    25 -> 18
    26 -> 14
    27 -> 100
    else -> null
  }
}

/*
 * Keeps a temporary two-card session: activate checks the inputs and saves copies of the original
 * cards and state, battery skips snapshots while active, and restoreOriginal hands back copies of
 * the saved data and ends the session.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.Ps1CardImage

class Ps1TemporarySession {
  private var original: Original? = null

  val active: Boolean get() = original != null

  fun activate(
    first: ByteArray,
    second: ByteArray,
    state: ByteArray,
    guest: ByteArray
  ): List<ByteArray> {
    check(!active)
    val host = Ps1CardImage.copyValidated(first)
    val guestCard = Ps1CardImage.copyValidated(guest)
    require(second.size == Ps1CardImage.SIZE && state.isNotEmpty())
    original = Original(listOf(first.copyOf(), second.copyOf()), state.copyOf())
    return listOf(host, guestCard)
  }

  fun battery(snapshot: () -> ByteArray): ByteArray? {
    if (active) return null
    return snapshot()
  }

  fun restoreOriginal(restore: (List<ByteArray>, ByteArray) -> Unit) {
    val saved = requireNotNull(original)
    restore(saved.cards.map { it.copyOf() }, saved.state.copyOf())
    // Cleared only after restore returns, so a restore that throws leaves the session active.
    original = null
  }

  private data class Original(val cards: List<ByteArray>, val state: ByteArray)
}

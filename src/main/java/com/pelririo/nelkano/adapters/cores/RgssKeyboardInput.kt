/*
 * Merges keys from several keyboard sources with named commands into one set of native key names
 * and sends only the differences to setKey. update records held keys per source without applying
 * them, sample latches each source's held and pending keys, and apply compares that union with
 * what was last sent.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreKeyboardKey
import com.pelririo.nelkano.domain.CoreKeyboardSource

class RgssKeyboardInput(
  private val setKey: (String, Boolean) -> Unit
) {
  private val sources = mutableMapOf<CoreKeyboardSource, SourceState>()
  private val commands = mutableSetOf<String>()
  private var applied = emptySet<String>()

  fun update(keys: Set<CoreKeyboardKey>) = update(CoreKeyboardSource.PHYSICAL, keys)

  fun update(source: CoreKeyboardSource, keys: Set<CoreKeyboardKey>) {
    val state = sources.getOrPut(source) { SourceState() }
    // Newly pressed keys stay pending until the next sample, so short taps are not lost.
    state.pending += keys - state.held
    state.held = keys.toSet()
  }

  fun sample() {
    sources.values.forEach { state ->
      state.sampled = state.held + state.pending
      state.pending.clear()
    }
    apply()
  }

  fun command(key: String, pressed: Boolean) {
    if (pressed) commands += key else commands -= key
    apply()
  }

  fun release(source: CoreKeyboardSource) {
    // Removing a source releases its keys at once, without waiting for the next sample.
    sources -= source
    apply()
  }

  fun release() {
    sources.clear()
    apply()
  }

  fun clear() {
    commands.clear()
    release()
  }

  private fun apply() {
    val next = sources.values
      .flatMap { it.sampled }
      .map { it.nativeName }
      .toSet() + commands
    (applied - next).forEach { setKey(it, false) }
    (next - applied).forEach { setKey(it, true) }
    applied = next
  }

  private class SourceState {
    var held = emptySet<CoreKeyboardKey>()
    var sampled = emptySet<CoreKeyboardKey>()
    val pending = LinkedHashSet<CoreKeyboardKey>()
  }
}

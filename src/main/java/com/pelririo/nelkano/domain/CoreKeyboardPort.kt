/*
 * Declares keyboard input where implementers handle physical keys, while the source-taking
 * overloads forward only PHYSICAL.
 */
package com.pelririo.nelkano.domain

interface CoreKeyboardPort {
    val supportedKeys: Set<CoreKeyboardKey>
    /**
     * An implementer that adds TOUCH here must also override both source overloads, because they
     * reject it.
     */
    val supportedSources: Set<CoreKeyboardSource> get() = setOf(CoreKeyboardSource.PHYSICAL)

    suspend fun setPressed(keys: Set<CoreKeyboardKey>)
    /**
     * Any other source fails require with IllegalArgumentException before any key is set.
     */
    suspend fun setPressed(source: CoreKeyboardSource, keys: Set<CoreKeyboardKey>) {
        require(source == CoreKeyboardSource.PHYSICAL) { "keyboard-source-unavailable" }
        setPressed(keys)
    }

    suspend fun release()
    suspend fun release(source: CoreKeyboardSource) {
        require(source == CoreKeyboardSource.PHYSICAL) { "keyboard-source-unavailable" }
        release()
    }
}

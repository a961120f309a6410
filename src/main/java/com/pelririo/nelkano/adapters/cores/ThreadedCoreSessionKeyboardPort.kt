/*
 * Wraps a keyboard port so every call runs on the session's thread and fails once the session is
 * closed. Press calls are checked against key and source sets captured at construction, and while
 * the session is paused only releases reach the wrapped port.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreKeyboardKey
import com.pelririo.nelkano.domain.CoreKeyboardPort
import com.pelririo.nelkano.domain.CoreKeyboardSource

import kotlinx.coroutines.withContext

class ThreadedCoreSessionKeyboardPort(
    private val keyboard: CoreKeyboardPort,
    private val session: ThreadedCoreSession,
) : CoreKeyboardPort {
    /**
     * Captured once, so later changes to the wrapped port's set are not seen here.
     */
    override val supportedKeys: Set<CoreKeyboardKey> = keyboard.supportedKeys.toSet()

    override val supportedSources: Set<CoreKeyboardSource> = keyboard.supportedSources.toSet()

    override suspend fun setPressed(
        keys: Set<CoreKeyboardKey>,
    ) {
        // Treats a press without a source as coming from the physical source.
        setPressed(CoreKeyboardSource.PHYSICAL, keys)
    }

    override suspend fun setPressed(
        source: CoreKeyboardSource,
        keys: Set<CoreKeyboardKey>,
    ) {
        // Copied before the thread switch, so the checks and the forwarded set use the same
        // contents.
        val pressedKeys = keys.toSet()
        withContext(session.thread) {
            check(!session.closed)
            // Both checks throw IllegalArgumentException and forward nothing.
            require(source in supportedSources) {
                "keyboard-source-unavailable"
            }
            require(supportedKeys.containsAll(pressedKeys)) {
                "keyboard-key-unavailable"
            }
            // While paused, only a full release (empty set) reaches the core.
            if (!session.paused || pressedKeys.isEmpty()) {
                keyboard.setPressed(source, pressedKeys)
            }
        }
    }

    /**
     * Releases every source without a source check, including while paused.
     */
    override suspend fun release() {
        withContext(session.thread) {
            check(!session.closed)
            keyboard.release()
        }
    }

    override suspend fun release(source: CoreKeyboardSource) {
        withContext(session.thread) {
            check(!session.closed)
            require(source in supportedSources) {
                "keyboard-source-unavailable"
            }
            keyboard.release(source)
        }
    }
}

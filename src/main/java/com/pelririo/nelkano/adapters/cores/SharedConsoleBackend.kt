/*
 * Declares shared-console operations: starting and ending a temporary session with a guest card,
 * exporting a card by slot, and an optional synchronized start.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.SharedConsoleSpec
import com.pelririo.nelkano.domain.SharedConsoleStart

interface SharedConsoleBackend {
    val spec: SharedConsoleSpec
    val synchronizedPlay: Boolean
        get() = false

    fun beginTemporary(guestCard: ByteArray)
    fun endTemporary()
    fun exportCard(slot: Int): ByteArray
    /**
     * Unless overridden, this throws IllegalStateException.
     */
    fun beginSynchronized(start: SharedConsoleStart) {
        error("shared-console-sync-unavailable")
    }
}

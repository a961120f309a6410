/*
 * Hosts a guest from a card image; synchronized start is opt-in and, by default, throws
 * IllegalStateException.
 */
package com.pelririo.nelkano.domain

interface CoreSharedConsole {
    val spec: SharedConsoleSpec
    val synchronizedPlay: Boolean get() = false

    suspend fun beginTemporary(guestCard: ByteArray)
    suspend fun beginSynchronized(start: SharedConsoleStart): Unit =
        error("shared-console-sync-unavailable")

    suspend fun exportCard(slot: Int): ByteArray
    suspend fun endTemporary()
}

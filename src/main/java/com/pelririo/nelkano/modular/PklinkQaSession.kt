/*
 * Coordinates a QA session across a session owner, game resources, a runtime and an extension
 * owner. Begin passes the extension owner's result, with the game id, to the runtime, and tears
 * down on failure. Finish closes the sessions, extensions, runtime and resources, in that order.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.extensions.GameRuntimeOperations
import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner
import com.pelririo.nelkano.platform.android.AndroidGameResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class PklinkQaSession(
    private val sessions: SessionOwner,
    private val resources: AndroidGameResources,
    private val runtime: GameRuntimeOperations,
    private val extensions: AndroidExtensionOwner,
) {
    private var active = false
    suspend fun begin(game: GameId, slot: Int) {
        // Every call is rejected before any session work starts.
        check(false)
        try {
            // The extension owner is called first because its result is the runtime's input.
            runtime.beginPklinkQa(extensions.beginPklinkQa(game.value), game.value)
        } catch (t: Throwable) {
            // If finish itself throws, that exception propagates instead of t.
            finish()
            throw t
        }
    }
    suspend fun finish() {
        if (!active) return
        // NonCancellable lets teardown complete even if the calling coroutine is cancelled.
        withContext(NonCancellable) {
            // Each teardown step runs even if an earlier one failed; the last failure is rethrown.
            var pending: Throwable? = null
            runCatching { sessions.close() }.onFailure { pending = it }
            // This is cleared whatever the close outcome, so a repeated finish returns early.
            active = false
            runCatching { extensions.endPklinkQa() }.onFailure { pending = it }
            // If both extensions and runtime fail, only the runtime's exception survives in
            // pending.
            runCatching { withContext(Dispatchers.IO) { runtime.endPklinkQa() } }.onFailure { pending = it }
            // This call is not wrapped, so its failure propagates directly and any pending error
            // is lost.
            resources.endPklinkQa()
            pending?.let { throw it }
        }
    }
}

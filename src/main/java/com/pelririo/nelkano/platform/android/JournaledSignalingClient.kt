/*
 * Wraps the HTTP polling signaling client so that each session it creates is recorded in the
 * account's journal, and each close posts an end call before the journal entry is dropped. All
 * other signaling calls pass straight to the delegate.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.platform.android.streaming.HttpPollingStreamingSignalingClient
import com.pelririo.nelkano.platform.android.streaming.StreamingConfig
import com.pelririo.nelkano.platform.android.streaming.StreamingSessionDescriptor
import com.pelririo.nelkano.platform.android.streaming.StreamingSignalingClient

import kotlinx.coroutines.runBlocking

internal class JournaledSignalingClient(
    private val delegate: HttpPollingStreamingSignalingClient,
    private val operations: AndroidStreamingOperations,
    private val accountUid: Int,
) : StreamingSignalingClient by delegate {
    override fun createSession(
        c: StreamingConfig,
        l: StreamingSignalingClient.Listener,
    ): StreamingSessionDescriptor = delegate.createSession(c, l).also {
        try {
            operations.journal.record(accountUid, it.sessionId)
        } catch (cause: Exception) {
            // Closes the new session when the journal cannot record it, so no unrecorded session
            // stays open, and then rethrows the error.
            delegate.closeSession(it.sessionId, "journal_failed")
            throw cause
        }
    }

    override fun closeSession(id: String, reason: String) {
        delegate.closeSession(id, reason)
        try {
            runBlocking { postSessionEnd(operations, accountUid, id) }
            operations.journal.forget(accountUid, id)
        } catch (cause: Exception) {
            // The session stays journaled when the end call fails.
        }
    }
}

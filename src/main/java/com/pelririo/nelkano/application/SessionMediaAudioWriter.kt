/*
 * Drains queued PCM blocks into the clip writer until the queue is closed, checking for
 * cancellation and liveness before each write.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive

/** Consume queued PCM blocks outside the video capture loop. */
internal suspend fun CoroutineScope.writeAudioBlocks(
    audioQueue: Channel<SessionPcmTransport.Block>,
    operations: SessionMediaOperations,
    handle: SessionMediaOperations.Handle,
    granted: () -> Boolean,
    writer: AviClipWriter,
) {
    for (block in audioQueue) {
        ensureActive()
        // Runs before every write, so if this throws, draining stops and blocks still queued are
        // never written.
        operations.checkLive(handle, granted)
        writer.audio(block.bytes, block.sampleRate, block.channels)
    }
}

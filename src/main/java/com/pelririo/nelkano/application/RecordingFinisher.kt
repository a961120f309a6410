/*
 * Runs frame recording for a handle and then finalizes it. It records any failure, detaches,
 * closes the audio queue and copies the writer's frame and audio-byte counts onto the handle. It
 * then sets the state to failed or complete. Cancellation leaves the failure unset, while any
 * other error stores its message. The file is deleted if the handle is no longer live.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.VideoScreen
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope

@Suppress("TooGenericExceptionCaught", "CatchThrowable")
internal suspend fun recordingFinisher(
    handle: SessionMediaOperations.Handle,
    operations: SessionMediaOperations,
    granted: () -> Boolean,
    audioQueue: Channel<SessionPcmTransport.Block>,
    writer: AviClipWriter,
    image: VideoScreen,
    fps: Int,
    seconds: Int,
    ref: SessionReference,
) {
    // An error raised while recording the failure is kept and rethrown after the cleanup below
    var pending: Throwable? = null
    try {
        coroutineScope {
            recordFrames(
                image,
                fps,
                seconds,
                operations,
                handle,
                granted,
                ref,
                writer,
                audioQueue,
            )
        }
    } catch (error: CancellationException) {
        // An error thrown while checking liveness becomes pending, so the cleanup below still
        // runs.
        pending = try {
            if (handle.failure == null && operations.live(handle, granted)) {
                handle.failure = null
            }
            null
        } catch (secondary: Throwable) {
            secondary
        }
    } catch (error: Throwable) {
        pending = try {
            // Falls back to a fixed reason when the error has no message.
            handle.failure = error.message ?: "recording-failed"
            null
        } catch (secondary: Throwable) {
            secondary
        }
    }
    handle.detach?.invoke()
    audioQueue.close()
    val pair = writer.status()
    handle.frames = pair.first
    handle.audioBytes = pair.second
    // A run with no frames fails even without an error. For example, a status of (0, 512) gives
    // recording-no-frames.
    if (handle.frames == 0 && handle.failure == null) {
        handle.failure = "recording-no-frames"
    }
    // A close error replaces any earlier failure with its own message.
    runCatching { writer.close() }.exceptionOrNull()?.let { handle.failure = it.message }
    handle.writer = null
    handle.state = if (handle.failure != null) "failed" else "complete"
    // This check runs after the state is set, so a handle that is no longer live keeps its final
    // state but loses its file.
    if (!operations.live(handle, granted)) {
        handle.file.delete()
    }
    // A pending error is rethrown only after the handle is fully finalized.
    pending?.let { throw it }
}

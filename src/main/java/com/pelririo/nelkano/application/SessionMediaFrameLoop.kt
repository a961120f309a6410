/*
 * Records a clip by writing JPEG-encoded screen frames at a target rate while a child job writes
 * queued audio to the same writer. recordFrames starts the audio job, runs the frame loop, and
 * then detaches the source, closes the queue and joins the audio job even when the loop throws, so
 * queued audio is drained before it returns. The frame loop publishes its frame count and the
 * writer's audio count on the shared handle.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.VideoScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

internal suspend fun CoroutineScope.recordFrames(
    image: VideoScreen,
    fps: Int,
    seconds: Int,
    operations: SessionMediaOperations,
    handle: SessionMediaOperations.Handle,
    granted: () -> Boolean,
    ref: SessionReference,
    writer: AviClipWriter,
    audioQueue: Channel<SessionPcmTransport.Block>,
) {
    // Audio blocks are written on their own job alongside the frame loop.
    val audioJob = launch { writeAudioBlocks(audioQueue, operations, handle, granted, writer) }
    try { recordFramesBody(image, fps,seconds,operations,handle,granted,ref,writer)} finally {
        // Detach the audio source, close the queue and wait for the remaining audio to be written.
        handle.detach?.invoke(); handle.detach=null; audioQueue.close(); audioJob.join()
    }
}

private suspend fun CoroutineScope.recordFramesBody(
    image: VideoScreen,
    fps: Int,
    seconds: Int,
    operations: SessionMediaOperations,
    handle: SessionMediaOperations.Handle,
    granted: () -> Boolean,
    ref: SessionReference,
    writer: AviClipWriter,
) {
    var screen = image
    val started = System.nanoTime()
    var index = 0
    // The loop ends on cancellation, after fps*seconds frames, or once seconds of wall time pass,
    // and paused time counts toward that time. With fps 10 and seconds 3 it stops at 30 frames or
    // 3 s, whichever comes first.
    while (isActive && index < fps * seconds && System.nanoTime() - started < seconds * 1_000_000_000L) {
        operations.checkLive(handle, granted)
        // Throws with the failure text stored on the handle, which ends the recording while the
        // caller's finally block still drains the audio.
        check(handle.failure == null) { handle.failure ?: "recording-failed" }
        if (operations.current(ref).paused) {
            delay(50)
            continue
        }
        val frameStart = System.nanoTime()
        // The first frame reuses the screen that was passed in, and later frames fetch a fresh
        // picture.
        if (index > 0) screen = operations.picture(ref, JSONObject())
        // Every frame must match the handle's width and height, so a change in resolution aborts
        // the recording.
        require(screen.width == handle.width && screen.height == handle.height) { "recording-resolution-changed" }
        writer.video(operations.platform.image(screen, "jpeg"))
        index++
        handle.frames = index
        handle.audioBytes = writer.status().second.toLong()
        val cadence = 1_000L / fps
        // Sleeps for what remains of the frame slot. At fps 10 the slot is 100 ms, so a frame that
        // took 30 ms waits 70 ms, and an overrun still waits 1 ms. Integer division makes the slot
        // at fps 30 last 33 ms.
        delay((cadence - ((System.nanoTime() - frameStart) / 1_000_000)).coerceAtLeast(1L))
    }
}

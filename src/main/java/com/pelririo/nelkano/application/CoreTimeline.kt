/*
 * Gives one caller, named by identity, control of the shared session timeline: claiming it,
 * stepping, rewinding, recording and replaying inputs. Each operation that moves the emulator
 * first checks that this identity owns the timeline and that the timeline is active for this
 * session reference, failing with timeline-inactive otherwise. Pictures from stepping, advancing
 * or seeking go to show before the new status is returned.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreTimelinePort
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.TimelineInput
import com.pelririo.nelkano.domain.TimelineRecordedFrame
import com.pelririo.nelkano.domain.TimelineRecording
import com.pelririo.nelkano.domain.TimelineStatus
import com.pelririo.nelkano.domain.VideoFrame
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

enum class TimelineDirection { FORWARD, BACKWARD }

/**
 * One owner's handle on the session timeline, given by SessionOwner.timeline while the session lock
 * is held. Pictures the timeline moves to are handed to [show], so the player shows them.
 */
internal class CoreTimeline(
    private val timeline: SessionTimeline,
    private val port: CoreTimelinePort,
    private val reference: SessionReference,
    private val identity: String,
    private val frame: Long,
    private val rom: String?,
    private val granted: () -> Boolean,
    private val show: (VideoFrame) -> Unit,
) {
    /**
     * Both must hold: owning the timeline is not enough once it is no longer active for this
     * session reference.
     */
    private val owned get() = timeline.owner == identity && timeline.active(reference)

    private fun requireOwned() = check(owned) { "timeline-inactive" }

    /**
     * A caller that does not own the timeline gets an empty status rather than another owner's.
     */
    fun status(): TimelineStatus = if (owned) timeline.status() else TimelineStatus()

    /** False when another owner holds the timeline. */
    suspend fun setEnabled(enabled: Boolean): Boolean {
        if (!enabled) {
            // Disabling always reports success, but clears the timeline only when this identity
            // owns it.
            if (timeline.owner == identity) timeline.clear()
            return true
        }
        if (timeline.owner != null && timeline.owner != identity) return false
        // The claim starts at the frame this handle was created with; without a ROM it fails with
        // timeline-unavailable.
        timeline.claim(reference, identity, frame, checkNotNull(rom) { "timeline-unavailable" }, port)
        return true
    }

    /** Retains the current state as the newest point; clear drops the older history first. Null without a timeline. */
    suspend fun capture(clear: Boolean): JSONObject? {
        if (!owned) return null
        // The frame is read before clearing, because the claim that restarts the history starts
        // from it.
        val position = timeline.status().frame
        if (clear) {
            timeline.clear()
            timeline.claim(reference, identity, position, checkNotNull(rom) { "timeline-unavailable" }, port)
        }
        val state = port.capture()
        // Only the captured state's frame, size, digest and core format are returned, not the
        // state bytes.
        return JSONObject().put("retained", true).put("frame", position).put("size", state.bytes.size)
            .put("sha256", state.sha256).put("coreFormat", port.capabilities().coreFormat)
    }

    suspend fun step(direction: TimelineDirection, frames: Int, allowRewind: Boolean): TimelineStatus {
        requireOwned()
        val picture = when (direction) {
            TimelineDirection.BACKWARD -> {
                require(allowRewind) { "timeline-rewind-denied" }
                timeline.rewind(port, frames)
            }
            // Stepping forward runs the given number of frames with empty inputs and passes
            // granted through to the timeline.
            TimelineDirection.FORWARD -> timeline.step(port, List(frames) { TimelineInput() }, true, granted)
        }
        show(picture)
        return timeline.status()
    }

    suspend fun runAhead(frames: Int) {
        requireOwned()
        timeline.configure(port, null, null, frames, null)
    }

    suspend fun startRecording(): TimelineRecording {
        requireOwned()
        // The id joins the session reference's id and generation with a random UUID, so each
        // recording gets a distinct id.
        return timeline.startRecording(port, "timeline:${reference.id}:${reference.generation}:${UUID.randomUUID()}")
    }

    /** Runs one frame with [input]; while recording, the frame is recorded. */
    suspend fun recordInput(input: TimelineInput, captureState: Boolean): TimelineRecordedFrame? {
        requireOwned()
        val next = timeline.advance(port, input)
        show(next.picture)
        // The digest is taken after the frame has run, so it describes the state at next.frame.
        return TimelineRecordedFrame(next.frame, input, if (captureState) port.capture().sha256 else null)
    }

    fun recording(): TimelineRecording = timeline.recording()

    fun stopRecording(): TimelineRecording = timeline.stopRecording()

    /**
     * Plays [value]'s inputs from the current state, which becomes its initial state; with
     * [verify] each recorded digest must match.
     */
    suspend fun replay(value: TimelineRecording, verify: Boolean): TimelineStatus {
        requireOwned()
        val initial = port.capture().bytes
        // The first frame becomes the one before the first input, so inputs starting at frame 101
        // give 100; with no inputs the stored firstFrame is kept.
        val first = value.inputs.firstOrNull()?.frame?.minus(1) ?: value.firstFrame
        // Without verify, every recorded digest is removed, so none is checked during playback.
        val inputs = if (verify) value.inputs else value.inputs.map { it.copy(stateSha256 = null) }
        timeline.importRecording(port, value.copy(firstFrame = first, initialState = initial, inputs = inputs))
        // Seeks to the last recorded frame, or to the start when nothing was recorded, and shows
        // that picture.
        show(timeline.seek(port, value.id, inputs.lastOrNull()?.frame ?: first, granted))
        return timeline.status()
    }

    fun exportRecording(): ByteArray {
        val value = timeline.recording()
        val inputs = JSONArray()
        value.inputs.forEach { frame ->
            inputs.put(
                JSONObject().put("frame", frame.frame).put("keys", JSONArray(frame.input.keys))
                    .put("physicalKeys", JSONArray(frame.input.physicalKeys))
                    .apply { frame.input.touch?.let { put("touch", JSONObject().put("x", it.x).put("y", it.y).put("pressed", it.pressed)) } }
                    .apply { frame.stateSha256?.let { put("stateSha256", it) } },
            )
        }
        // initialState is written as base64 text, and toByteArray encodes the JSON as UTF-8.
        return JSONObject().put("id", value.id).put("coreFormat", value.coreFormat).put("romSha256", value.romSha256)
            .put("firstFrame", value.firstFrame).put("initialState", Base64.getEncoder().encodeToString(value.initialState))
            .put("inputs", inputs).toString().toByteArray()
    }

    fun release(): Boolean {
        // Only the owner may release; any other caller gets false and the timeline is left as it
        // is.
        if (timeline.owner != identity) return false
        timeline.clear()
        return true
    }
}

/*
 * Turns one named timeline request into a call on the session's timeline and wraps the outcome in
 * a TimelineCommandResult. The constructor captures the method name, the JSON spec and the session
 * context. invoke first checks that the command is passive or the timeline is active, then
 * dispatches on the method. Every branch checks the spec's keys against required and optional sets
 * and bounds each number through integer before it touches the port or the timeline. Replay import
 * takes two requests: timeline.beginImport reserves an upload handle, and timeline.commit later
 * validates its received bytes and imports them.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreTimelineCapabilities
import com.pelririo.nelkano.domain.CoreTimelinePort
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.TimelineInput
import com.pelririo.nelkano.domain.TimelineRecordedFrame
import com.pelririo.nelkano.domain.TimelineRecording
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance serves a single request; invoke adds only the timeline, the port and the paused
 * flag to the captured values.
 */
internal class SessionTimelineCommand(
    private val passive: Boolean,
    private val reference: SessionReference,
    private val method: String,
    private val operations: SessionTimelineOperations,
    private val spec: JSONObject,
    private val authorized: () -> Boolean,
    private val owner: String,
    private val lease: SessionTimelineOperations.Lease,
    private val caps: CoreTimelineCapabilities,
    private val rom: String?,
    private val active: SessionState.Active
) {
    /**
     * The when block runs inside both timeline.run and operations.run, so members of both resolve
     * unqualified; where this@SessionTimelineCommand is written, owner and reference are read from
     * this command's own fields.
     */
    suspend operator fun invoke(
        timeline: SessionTimeline,
        port: CoreTimelinePort,
        paused: Boolean
    ): TimelineCommandResult<Any> {
                    // A passive command skips the active check; otherwise an inactive timeline
                    // fails with timeline-inactive before any key is checked.
                    return if (passive || timeline.active(reference)) timeline.run {
                        when (method) {
                            "timeline.configure" -> operations.run {
                                keys(spec, setOf("session"), setOf("historyFrames", "historyBytes", "runaheadFrames", "rewinding"))
                                // historyFrames is limited to 2..3600 and historyBytes to
                                // 65536..67108864; absent keys pass null to configure.
                                val h = spec.opt("historyFrames")?.let { integer(it, 2, 3600).toInt() }
                                val b = spec.opt("historyBytes")?.let { integer(it, 65536, 67108864) }
                                // runaheadFrames is limited to 0..2, and rewinding is read only
                                // when the key is present, otherwise null.
                                configure(port, h, b, spec.opt("runaheadFrames")?.let { integer(it, 0, 2).toInt() }, spec.takeIf { it.has("rewinding") }?.getBoolean("rewinding"))
                                TimelineCommandResult(status(status(), paused), null, null, false)
                            }
                            "timeline.seek" -> operations.run {
                                keys(spec, setOf("session", "frame"), setOf("id"))
                                // An empty id counts as absent; frame may be any value from 0 to
                                // 2^53 − 1, the largest integer a JSON number holds exactly.
                                val id = spec.optString("id").takeIf { it.isNotEmpty() }; val frame = integer(spec.get("frame"), 0, 9007199254740991)
                                val out = seek(port, id, frame, authorized)
                                TimelineCommandResult(status(status(), true), out, true, false)
                            }
                            "timeline.step" -> operations.run {
                                keys(spec, setOf("session"), setOf("frames", "inputs", "commit"))
                                // Stepping is refused while the session runs, but only after the
                                // keys have passed.
                                if (!paused) throw IllegalStateException("timeline-step-requires-pause")
                                // frames defaults to 1 and may not exceed 120.
                                val frames = integer(spec.opt("frames") ?: 1, 1, 120).toInt(); val given = spec.optJSONArray("inputs")
                                // inputs must have one entry or exactly frames entries; for
                                // example, frames 3 with 2 inputs fails here.
                                require(given == null || given.length() == 1 || given.length() == frames)
                                // A single given input is repeated for every stepped frame
                                val inputs = List(frames) { given?.getJSONObject(if (given.length() == 1) 0 else it)?.let { o -> input(o, caps) } ?: TimelineInput() }
                                // commit defaults to true when the key is absent.
                                val commit = if (spec.has("commit")) spec.getBoolean("commit") else true
                                val result = step(port, inputs, commit, authorized)
                                // An uncommitted step returns no frame output and null in place of
                                // true.
                                TimelineCommandResult(status(status(), true), result.takeIf { commit }, if (commit) true else null, false)
                            }
                            "timeline.stopRecording" -> operations.run {
                                keys(spec, setOf("session"))
                                TimelineCommandResult(recording(stopRecording()), null, null, false)
                            }
                            "timeline.commit" -> operations.run {
                                // Validates a fully uploaded replay, imports it and frees its upload slot
                                keys(spec, setOf("session", "id")); val h = find(this@SessionTimelineCommand.owner, lease, spec)
                                // The handle must be an import reserved for this same session, and
                                // received must equal the buffer size, so a partly uploaded replay
                                // is refused.
                                require(h.importing && h.session == reference && h.received == h.bytes.size)
                                // The digest of the received bytes must equal the hash declared at
                                // beginImport.
                                if (hash(h.bytes) != h.hash) throw IllegalStateException("timeline-integrity")
                                // The replay JSON is checked against the six listed keys, and
                                // formatVersion must be exactly 1.
                                val j = JSONObject(h.bytes.decodeToString()).apply { keys(this, setOf("formatVersion", "coreFormat", "romSha256", "firstFrame", "initialStateBase64", "inputs")); require(integer(get("formatVersion"), 1, 1) == 1L) }
                                // A replay from another core format or another ROM is refused.
                                if (j.getString("coreFormat") != caps.coreFormat || sha(j.getString("romSha256")) != rom) throw IllegalArgumentException("timeline-recording-incompatible")
                                // The length is checked before decoding so the decoded state stays
                                // within maxStateBytes; for example, maxStateBytes 100 allows (102
                                // / 3) * 4 = 136 characters.
                                val encoded = j.getString("initialStateBase64"); require(encoded.length <= (caps.maxStateBytes + 2) / 3 * 4)
                                val state = Base64.getDecoder().decode(encoded)
                                // At most 36,000 input frames are accepted.
                                val arr = j.getJSONArray("inputs"); require(arr.length() <= 36_000)
                                val first = integer(j.get("firstFrame"), 0, 9_007_199_254_704_991L)
                                val frames = List(arr.length()) {
                                    // Each frame needs frame and keys; the other four keys are
                                    // optional.
                                    val o = arr.getJSONObject(it); keys(o, setOf("frame", "keys"), setOf("touch", "physicalKeys", "moduleKeys", "stateSha256"))
                                    // A copy is parsed as the input, with frame and stateSha256
                                    // removed, so o keeps its frame for the bound check below.
                                    val raw = JSONObject(o.toString()).apply { remove("frame"); remove("stateSha256") }
                                    // The frame must fall within 36,000 frames after firstFrame;
                                    // for example, firstFrame 100 allows 101 to 36100. An empty
                                    // stateSha256 becomes null.
                                    TimelineRecordedFrame(integer(o.get("frame"), first + 1, first + 36_000), input(raw, caps), o.optString("stateSha256").takeIf(String::isNotEmpty)?.let(::sha))
                                }
                                // The import gets a fresh id and this session's ROM hash;
                                // checkNotNull throws when rom is null, and the final false lets
                                // export accept it.
                                val recording = TimelineRecording(UUID.randomUUID().toString(), caps.coreFormat, checkNotNull(rom), first, state, frames, false)
                                // The upload handle is removed under guard only after
                                // importRecording returns, so a failed import leaves the handle in
                                // place.
                                timeline.importRecording(port, recording); synchronized(guard) { handles.remove(h.id) }
                                TimelineCommandResult(recording(recording), null, null, false)
                            }
                            "timeline.export" -> operations.run {
                                // With no id, recording(null) is used; a recording still in
                                // progress cannot be exported.
                                keys(spec, setOf("session"), setOf("id")); val recording = recording(spec.optString("id").takeIf(String::isNotEmpty)); check(!recording.recording) { "timeline-still-recording" }
                                // The export writes the same six keys that timeline.commit reads
                                // back.
                                val out = JSONObject().put("formatVersion", 1).put("coreFormat", recording.coreFormat).put("romSha256", recording.romSha256).put("firstFrame", recording.firstFrame).put("initialStateBase64", Base64.getEncoder().encodeToString(recording.initialState)).put("inputs", JSONArray(recording.inputs.map { frameJson(it) })).toString().toByteArray()
                                // A serialized replay over 16 MiB is refused before any handle is
                                // reserved.
                                require(out.size <= 16_777_216) { "timeline-replay-size" }
                                val digest = hash(out)
                                // The handle is reserved with importing false and holds the
                                // finished bytes and digest, so timeline.commit will refuse it.
                                val h = reserve(this@SessionTimelineCommand.owner, lease, this@SessionTimelineCommand.reference, out, digest, false)
                                TimelineCommandResult(JSONObject().put("id", h.id).put("format", "nelkano-replay/1").put("size", out.size).put("sha256", digest), null, null, false)
                            }
                            "timeline.startRecording" -> operations.run {
                                keys(spec, setOf("session"))
                                // Each new recording gets a random UUID as its id.
                                TimelineCommandResult(recording(startRecording(port, UUID.randomUUID().toString())), null, null, false)
                            }
                            "timeline.replay" -> operations.run {
                                keys(spec, setOf("session", "id"), setOf("fromFrame", "toFrame"))
                                // fromFrame and toFrame are optional, and each is bounded to
                                // 0..2^53 − 1.
                                val frame = replay(port, spec.getString("id"), spec.opt("fromFrame")?.let { integer(it, 0, 9007199254740991) }, spec.opt("toFrame")?.let { integer(it, 0, 9007199254740991) }, authorized)
                                // Unlike seek, step and rewind, replay reports the session as not
                                // paused and returns false as its third value.
                                TimelineCommandResult(status(status(), false), frame, false, false)
                            }
                            "timeline.rewind" -> operations.run {
                                // The rewind depth of 1..3600 frames matches the upper limit of
                                // historyFrames.
                                keys(spec, setOf("session", "frames")); val out = rewind(port, integer(spec.get("frames"), 1, 3600).toInt())
                                TimelineCommandResult(status(status(), true), out, true, false)
                            }
                            "timeline.recording" -> operations.run {
                                keys(spec, setOf("session"), setOf("id", "offset", "limit"))
                                val recording = recording(spec.optString("id").takeIf(String::isNotEmpty))
                                // offset may equal the number of inputs, which gives an empty
                                // page.
                                val offset = integer(spec.opt("offset") ?: 0, 0, recording.inputs.size.toLong()).toInt()
                                // limit defaults to 64 and is capped at 256 per page.
                                val limit = integer(spec.opt("limit") ?: 64, 1, 256).toInt()
                                TimelineCommandResult(recording(recording, offset, limit), null, null, false)
                            }
                            "timeline.status" -> operations.run {
                                // An inactive timeline reports the session's current frame
                                keys(spec, setOf("session")); val s = status().let { if (it.active) it else it.copy(active = false, oldestFrame = active.frameNumber, newestFrame = active.frameNumber, frame = active.frameNumber) }
                                TimelineCommandResult(status(s, paused), null, null, false)
                            }
                            "timeline.release" -> operations.run {
                                keys(spec, setOf("session"))
                                // Returns whether the timeline is active for this session; only
                                // this branch sets the last result flag to true.
                                TimelineCommandResult(timeline.active(this@SessionTimelineCommand.reference), null, null, true)
                            }
                            "timeline.beginImport" -> operations.run {
                                keys(spec, setOf("session", "size", "sha256"))
                                // Reserves a zero-filled buffer of the declared size, from 1 byte
                                // to 16 MiB, with the declared hash; importing true is what
                                // timeline.commit later requires.
                                val h = reserve(this@SessionTimelineCommand.owner, lease, this@SessionTimelineCommand.reference, ByteArray(integer(spec.get("size"), 1, 16_777_216).toInt()), sha(spec.getString("sha256")), true)
                                // Only the handle id is returned, and the client uses it to upload
                                // the bytes and then call timeline.commit.
                                TimelineCommandResult(JSONObject().put("id", h.id), null, null, false)
                            }
                            else -> throw IllegalStateException("unknown-timeline-operation")
                        }
                    } else throw IllegalStateException("timeline-inactive")
    }
}

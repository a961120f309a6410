/*
 * Gates module audio calls by a registered owner set and capability strings, then sends them to
 * the microphone helper or to the PCM DSP transport. Owners join through start and leave through
 * release or shutdown. Those calls change the owner set under one lock and drop the owner's DSP
 * and microphone state. For DSP methods, call checks a single JSON descriptor against the active
 * session before it lists, sets or removes chains. Set and remove check the owner again under the
 * same lock, so a chain cannot land after that owner was released.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.MicrophonePlatform
import com.pelririo.nelkano.domain.PcmDspChain
import com.pelririo.nelkano.domain.PcmDspStage
import com.pelririo.nelkano.domain.SessionReference
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

class ModuleAudioOperations(
    private val sessions: SessionOwner,
    private val pcm: SessionPcmTransport?,
    microphone: MicrophonePlatform,
    scope: CoroutineScope,
) {
    private val microphone = ModuleMicrophoneOperations(microphone, scope)
    private val guard = Any()
    /**
     * Owners that may call in, kept in start order; every read and write happens under guard.
     */
    private val owners = linkedSetOf<String>()

    /**
     * Releasing first means a repeated start clears the owner's earlier chains and microphone
     * state before the owner is added again.
     */
    fun start(owner: String) { release(owner); synchronized(guard) { owners += owner }; microphone.start(owner) }
    fun release(owner: String) {
        synchronized(guard) {
            owners -= owner
            // Chain release shares the lock with owner removal, so a set that already passed its
            // owner check cannot run between the two steps.
            pcm?.dsp?.release(owner)
        }
        microphone.release(owner)
    }
    fun background() = microphone.background()
    fun foreground() = microphone.foreground()
    fun shutdown() { synchronized(guard) { owners.clear(); pcm?.dsp?.retain(null) }; microphone.shutdown() }

    suspend fun call(
        owner: String,
        method: String,
        args: org.json.JSONArray,
        caps: Set<String>,
        granted: () -> Boolean,
    ): Any? {
        // Denied or unregistered callers fail with IllegalStateException, before the method name
        // is looked at.
        if (!granted() || synchronized(guard) { owner !in owners }) error("module-revoked")
        if (method.startsWith("microphone.")) {
            // require(false) throws IllegalArgumentException, so permission failures differ in
            // type from the IllegalStateException used for revocation.
            if ("media.microphone" !in caps) require(false) { "permission-denied" }
            return microphone.call(owner, method, args, granted)
        }
        // Any method that is not a microphone call must start with audioDsp. and needs audio.dsp;
        // for example, audioDsp.list without that capability is denied.
        if (!method.startsWith("audioDsp.") || "audio.dsp" !in caps) require(false) { "permission-denied" }
        require(args.length() == 1 && args[0] is JSONObject)
        val descriptor = args.getJSONObject(0)
        val sessionJson = descriptor.getJSONObject("session")
        keys(sessionJson, setOf("id", "generation"))
        // The generation must be a whole number of zero or more; 4.0 is accepted and 4.5 is
        // rejected.
        val reference = SessionReference(sessionJson.getString("id"), integer(sessionJson["generation"], 0, Long.MAX_VALUE))
        val active = sessions.state.value as? SessionState.Active ?: error("session-unavailable")
        // A reference to an earlier session or generation is refused rather than applied to the
        // current one.
        check(active.session == reference) { "stale-session" }
        val dsp = pcm?.dsp
        if (method == "audioDsp.capabilities") {
            keys(descriptor, setOf("session"))
            // The capabilities call returns an answer even when there is no DSP; supported is true
            // only when a DSP exists, the PCM transport reports no failure and the current frame
            // holds PCM.
            val available = dsp != null && pcm?.failure?.value == null &&
                active.frame?.pcm?.isNotEmpty() == true
            return JSONObject().put("supported", available).put("scope", "core-pcm-playback")
                .put("format", "pcm-s16le").put("sampleRate", active.frame?.sampleRate ?: 0)
                .put("channels", active.frame?.channels ?: 0)
                .put("stages", JSONArray(listOf("gain", "biquad", "fir")))
                .put("maxChainsPerOwner", 4).put("maxChains", 16).put("maxStagesPerChain", 8)
                .put("maxStages", 32).put("maxFirTaps", 64).put("maxCost", 128)
                .put("recordingAudio", "raw").put("order", "owner-id")
                .put("limitations", JSONArray(listOf(
                    "core-pcm-playback-only",
                    "no-runtime-sounds-movies-web-audio-or-beep",
                    "sample-rate-mismatch-bypassed",
                    "filter-history-reset-on-pause-or-config-change",
                )))
        }
        // Every other DSP method needs a transport with a DSP.
        if (dsp == null) error("audio-dsp-unavailable")
        return when (method) {
            "audioDsp.list" -> {
                keys(descriptor, setOf("session"))
                JSONArray(dsp.list(owner, reference).map { view(it, active.frame?.sampleRate ?: 0) })
            }
            "audioDsp.set" -> {
                keys(descriptor, setOf("session", "id", "expectedRevision", "sampleRate", "stages"))
                // A set also needs the playback conditions that the capabilities call reports as
                // supported.
                if (pcm?.failure?.value != null || active.frame?.pcm?.isNotEmpty() != true) {
                    error("audio-dsp-unavailable")
                }
                val rate = integer(descriptor["sampleRate"], 8_000, 192_000).toInt()
                // Because the check above required non-empty PCM, the frame is non-null here; a
                // 48000 request against a 44100 frame fails.
                require(rate == active.frame!!.sampleRate) { "audio-dsp-sample-rate" }
                val rawStages = descriptor.getJSONArray("stages")
                // Matches the maxStagesPerChain limit reported by the capabilities call.
                require(rawStages.length() in 1..8)
                val stages = (0 until rawStages.length()).map { index ->
                    val stage = rawStages.getJSONObject(index)
                    when (stage.getString("kind")) {
                        "gain" -> {
                            keys(stage, setOf("kind", "gain"))
                            PcmDspStage.Gain(number(stage, "gain"))
                        }
                        "biquad" -> {
                            keys(stage, setOf("kind", "b0", "b1", "b2", "a1", "a2"))
                            PcmDspStage.Biquad(
                                number(stage, "b0"), number(stage, "b1"), number(stage, "b2"),
                                number(stage, "a1"), number(stage, "a2"),
                            )
                        }
                        "fir" -> {
                            keys(stage, setOf("kind", "coefficients"))
                            val array = stage.getJSONArray("coefficients")
                            // Matches the maxFirTaps limit reported by the capabilities call.
                            require(array.length() in 1..64)
                            PcmDspStage.Fir((0 until array.length()).map {
                                val coefficient = array[it]
                                require(coefficient is Number && coefficient.toDouble().isFinite())
                                coefficient.toDouble()
                            })
                        }
                        else -> error("audio-dsp-stage-unavailable")
                    }
                }
                // Stage parsing ran outside the lock, so grant and registration are checked again
                // here, just before the chain is stored.
                val chain = synchronized(guard) {
                    if (!granted() || owner !in owners) error("module-revoked")
                    dsp.set(owner, descriptor.getString("id"), reference, integer(descriptor["expectedRevision"], 0, 9007199254740990L), rate, stages)
                }
                // When dsp.set returns null, the result is only applied false, with no revision or
                // chain.
                JSONObject().put("applied", chain != null).also {
                    if (chain != null) it.put("revision", chain.revision).put("chain", view(chain, rate))
                }
            }
            "audioDsp.remove" -> {
                keys(descriptor, setOf("session", "id", "expectedRevision"))
                synchronized(guard) {
                    if (!granted() || owner !in owners) error("module-revoked")
                    // The result of the removal is returned to the caller unchanged.
                    dsp.remove(owner, descriptor.getString("id"), reference, integer(descriptor["expectedRevision"], 0, 9007199254740990L))
                }
            }
            else -> error("unknown-audio-dsp-operation")
        }
    }

    /**
     * A chain counts as active only while its rate equals the current frame's rate; list passes 0
     * when there is no frame, so chains stored through set, which accepts 8000 to 192000, all show
     * as inactive.
     */
    private fun view(chain: PcmDspChain, currentRate: Int) = JSONObject().put("id", chain.id).put("revision", chain.revision)
        .put("sampleRate", chain.sampleRate).put("active", chain.sampleRate == currentRate)
        .put("stages", JSONArray(chain.stages.map { stage -> when (stage) {
            is PcmDspStage.Gain -> JSONObject().put("kind", "gain").put("gain", stage.gain)
            is PcmDspStage.Biquad -> JSONObject().put("kind", "biquad").put("b0", stage.b0)
                .put("b1", stage.b1).put("b2", stage.b2).put("a1", stage.a1).put("a2", stage.a2)
            is PcmDspStage.Fir -> JSONObject().put("kind", "fir")
                .put("coefficients", JSONArray(stage.coefficients))
        } }))

    companion object {
        // Accepts only finite whole numbers within [min, max].
        internal fun integer(value: Any, min: Long, max: Long): Long =
            (value as? Number)?.takeIf {
                // The checks run in double arithmetic; rem(1) rejects fractions such as 2.5, while
                // 7.0 passes and becomes 7. Values that are not numbers, such as strings or JSON
                // null, throw.
                it.toDouble().isFinite() && it.toDouble().rem(1) == 0.0 &&
                    it.toDouble() in min.toDouble()..max.toDouble()
            }?.toLong() ?: throw IllegalArgumentException("Failed requirement.")

        // Rejects objects missing a required key or carrying any key outside required and optional.
        internal fun keys(value: JSONObject, required: Set<String>, optional: Set<String> = emptySet()) {
            // Every key in required must be present; optional only widens the set of keys that are
            // allowed.
            require(required.all(value::has)) { "invalid-audio-object" }
            require(value.keys().asSequence().all { it in required || it in optional }) { "invalid-audio-object" }
        }

        // Finite numbers only; a missing key throws from the JSON get before this check runs.
        private fun number(value: JSONObject, key: String): Double =
            (value[key] as? Number)?.takeIf { it.toDouble().isFinite() }?.toDouble()
                ?: throw IllegalArgumentException("Failed requirement.")
    }
}

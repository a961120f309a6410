/*
 * Keeps a versioned list of PCM DSP chains, keyed by owner, id and session, and applies the
 * matching chains to signed 16-bit interleaved audio. Each change (set, remove, release, retain)
 * builds a new immutable Configuration with a higher version and publishes it through a
 * compare-and-set retry loop. process reads the current snapshot and rebuilds its cached Filter
 * objects when the version, session, epoch, rate or channel count differs from its last call. It
 * then runs every sample through those filters in order. The applied fields and filters are plain
 * vars, so filter state carries over between process calls.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.PcmDspChain
import com.pelririo.nelkano.domain.PcmDspStage
import com.pelririo.nelkano.domain.SessionReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.abs
import kotlin.math.roundToInt

internal class SessionPcmDsp {
    private val configuration = MutableStateFlow(Configuration())
    /**
     * Starts at -1 so the first process call always rebuilds, because Configuration versions start
     * at 0.
     */
    private var appliedVersion = -1L
    private var appliedSession: SessionReference? = null
    private var appliedEpoch = -1L
    private var appliedRate = 0
    private var appliedChannels = 0
    private var filters = listOf<Filter>()

    fun list(owner: String, session: SessionReference) =
        configuration.value.chains.filter { it.owner == owner && it.session == session }

    fun set(
        owner: String, id: String, session: SessionReference, expected: Long, sampleRate: Int,
        stages: List<PcmDspStage>
    ): PcmDspChain? {
        // An id is 1 to 64 letters, digits, underscores, dots or hyphens; expected is the revision
        // the caller last saw.
        require(owner.isNotBlank() && id.matches(Regex("[a-zA-Z0-9_.-]{1,64}")) && expected >= 0)
        require(sampleRate in 8000..192000)
        require(stages.size in 1..8)
        stages.forEach(Companion::validate)
        // FIR coefficients are copied into a new list, so later changes to the caller's list do
        // not reach the stored chain.
        val normalized = stages.map { (it as? PcmDspStage.Fir)?.let { fir -> fir.copy(coefficients = fir.coefficients.toList()) } ?: it }
        // Optimistic update: retry until no concurrent change slipped in between read and write.
        while (true) {
            val current = configuration.value
            val existing = current.chains.firstOrNull {
                it.owner == owner && it.id == id && it.session == session
            }
            // A missing chain counts as revision 0, so only expected 0 can create one. A chain at
            // revision 3 accepts expected 3 and becomes revision 4; a stale expected 2 returns
            // null.
            if ((existing?.revision ?: 0L) != expected) return null
            val replacement = PcmDspChain(
                owner, id, session, expected + 1, sampleRate, normalized,
            )
            // This matches on owner and id only, so a chain with the same owner and id under
            // another session is dropped as well.
            val chains = current.chains.filterNot { it.owner == owner && it.id == id } + replacement
            // Quotas are checked on the resulting list and throw instead of returning null. For
            // example, two 64-coefficient FIR stages cost 128 and use up the whole budget.
            require(
                chains.count { it.owner == owner } <= 4 &&
                    chains.size <= 16 &&
                    chains.sumOf { it.stages.size } <= 32 &&
                    chains.sumOf { chain -> chain.stages.sumOf(Companion::cost) } <=
                    128,
            ) { "audio-dsp-quota" }
            val next = Configuration(
                version = current.version + 1,
                chains = chains.sortedWith(compareBy(PcmDspChain::owner, PcmDspChain::id)),
            )
            // If another update was published after the read, the loop re-reads and checks the
            // revision again.
            if (configuration.compareAndSet(current, next)) return replacement
        }
    }

    fun remove(owner: String, id: String, session: SessionReference, expected: Long): Boolean {
        while (true) {
            val current = configuration.value
            val chain = current.chains.firstOrNull {
                it.owner == owner && it.id == id && it.session == session
            } ?: return false
            // A revision mismatch returns false, the same result as a missing chain.
            if (chain.revision != expected) return false
            val next = Configuration(current.version + 1, current.chains - chain)
            if (configuration.compareAndSet(current, next)) return true
        }
    }

    fun release(owner: String) = discard { it.owner == owner }

    /**
     * This keeps only chains for the given session.
     */
    internal fun retain(session: SessionReference?) = discard { it.session != session }

    private fun discard(predicate: (PcmDspChain) -> Boolean) {
        while (true) {
            val current = configuration.value
            val chains = current.chains.filterNot(predicate)
            // When nothing matches, the version is left unchanged, so process keeps its filters
            // and their state.
            if (chains.size == current.chains.size) return
            val next = Configuration(current.version + 1, chains)
            if (configuration.compareAndSet(current, next)) return
        }
    }

    internal fun process(
        session: SessionReference, epoch: Long, bytes: ByteArray, rate: Int, channels: Int,
    ): ByteArray {
        // The buffer must hold whole frames at 2 bytes per sample, so stereo data needs a multiple
        // of 4 bytes.
        require(channels in 1..2 && bytes.size % (channels * 2) == 0)
        val current = configuration.value
        // Rebuild the filter chain only when the configuration or stream format changed.
        if (appliedVersion != current.version || appliedSession != session || appliedEpoch != epoch ||
            appliedRate != rate || appliedChannels != channels
        ) {
            // New Filter objects start with empty biquad and FIR history. Chains whose sampleRate
            // differs from rate are skipped.
            filters = current.chains
                .filter { it.session == session && it.sampleRate == rate }
                .flatMap(PcmDspChain::stages)
                .map { stage -> stage.filter(channels) }
            appliedVersion = current.version
            appliedSession = session
            appliedEpoch = epoch
            appliedRate = rate
            appliedChannels = channels
        }
        // With no filters, the input array itself is returned.
        if (filters.isEmpty()) return bytes
        return ByteArray(bytes.size).also { output ->
            // Samples are interleaved signed 16-bit little-endian PCM.
            for (index in 0 until bytes.size / 2) {
                // The low byte is masked and the high byte keeps its sign. Bytes 0x00 and 0x80
                // give -32768, which becomes -1.0.
                var value = ((bytes[index * 2].toInt() and 0xff) or
                    (bytes[index * 2 + 1].toInt() shl 8)).toShort().toDouble() / 32768.0
                // With two channels, even sample indices go to channel 0 and odd ones to channel
                // 1.
                val channel = index % channels
                for (filter in filters) {
                    val next = filter.sample(value, channel)
                    // NaN or infinite stage output becomes 0, and each stage's result is clamped
                    // to ±64 before the next stage.
                    value = (if (next.isFinite()) next else 0.0).coerceIn(-64.0, 64.0)
                }
                // For example, 1.5 becomes 49152, which is clamped to 32767.
                val integer = (value * 32768.0).roundToInt().coerceIn(-32768, 32767)
                output[index * 2] = integer.toByte()
                output[index * 2 + 1] = (integer shr 8).toByte()
            }
        }
    }

    private fun PcmDspStage.filter(channels: Int) = when (this) {
        is PcmDspStage.Gain -> object : Filter {
            override fun sample(value: Double, channel: Int) = value * gain
        }
        is PcmDspStage.Biquad -> object : Filter {
            val z1 = DoubleArray(channels)
            val z2 = DoubleArray(channels)
            override fun sample(value: Double, channel: Int): Double {
                // Transposed direct form II: y = b0·x + z1, then z1 = b1·x − a1·y + z2 and z2 =
                // b2·x − a2·y, kept per channel and clamped to ±64.
                val result = b0 * value + z1[channel]
                z1[channel] = (b1 * value - a1 * result + z2[channel])
                    .coerceIn(-64.0, 64.0)
                z2[channel] = (b2 * value - a2 * result).coerceIn(-64.0, 64.0)
                return result
            }
        }
        is PcmDspStage.Fir -> object : Filter {
            // Each channel has a circular delay line as long as the coefficient list, and cursor
            // marks the next write slot.
            val history = Array(channels) { DoubleArray(coefficients.size) }
            val cursor = IntArray(channels)
            override fun sample(value: Double, channel: Int): Double {
                val delay = history[channel]
                val offset = cursor[channel]
                delay[offset] = value
                var result = 0.0
                for (index in coefficients.indices) {
                    // Coefficient k reads the sample k steps back. With size 4, offset 1 and k 2,
                    // this reads slot (1−2+4)%4 = 3.
                    result += coefficients[index] * delay[(offset - index + delay.size) % delay.size]
                }
                cursor[channel] = (offset + 1) % delay.size
                return result
            }
        }
    }

    internal interface Filter {
        fun sample(value: Double, channel: Int): Double
    }

    private data class Configuration(
        val version: Long = 0,
        val chains: List<PcmDspChain> = emptyList(),
    )

    companion object {
        /**
         * Quota units: a gain counts 1, a biquad 6 and an FIR one per coefficient.
         */
        fun cost(stage: PcmDspStage) = when (stage) {
            is PcmDspStage.Gain -> 1
            is PcmDspStage.Biquad -> 6
            is PcmDspStage.Fir -> stage.coefficients.size
        }

        fun validate(stage: PcmDspStage) {
            when (stage) {
                is PcmDspStage.Gain -> require(stage.gain.isFinite() && stage.gain in 0.0..8.0)
                is PcmDspStage.Fir -> {
                    require(stage.coefficients.size in 1..64)
                    require(stage.coefficients.all { it.isFinite() && abs(it) <= 8.0 })
                    // The sum of absolute coefficients caps FIR output at 16 times the input peak.
                    require(stage.coefficients.sumOf { abs(it) } <= 16.0)
                }
                is PcmDspStage.Biquad -> {
                    // Each coefficient must be finite and within ±8. The next check requires |a2|
                    // < 1, 1+a1+a2 > 0 and 1−a1+a2 > 0, each with a small margin.
                    require(listOf(stage.b0, stage.b1, stage.b2, stage.a1, stage.a2)
                        .all { it.isFinite() && abs(it) <= 8.0 })
                    // Poles must stay inside the unit circle.
                    require(abs(stage.a2) < 0.999999 && 1 + stage.a1 + stage.a2 > 1.0e-6 &&
                        1 - stage.a1 + stage.a2 > 1.0e-6) { "audio-dsp-unstable-biquad" }
                }
            }
        }
    }
}

/*
 * Bundles PCM DSP stages with their owner, session, revision and sample rate.
 */
package com.pelririo.nelkano.domain

data class PcmDspChain(
    val owner: String,
    val id: String,
    val session: SessionReference,
    val revision: Long,
    val sampleRate: Int,
    val stages: List<PcmDspStage>
)

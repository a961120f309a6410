/*
 * Carries one session's QA readings (epoch, frame number, native text, PCM transport snapshot)
 * plus optional endpoint hashes and a published frame.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.VideoFrame

data class PspQaSessionSnapshot(
    val session: SessionReference,
    val measurementEpoch: Long,
    val frameNumber: Long,
    val native: String,
    val pcm: PcmTransportQaSnapshot,
    val endpointHashes: String? = null,
    val publishedFrame: VideoFrame? = null,
)

/*
 * Immutable counters for one session's PCM transport at a given epoch, plus an optional device
 * snapshot and failure text; every count and format field defaults to zero.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference

data class PcmTransportQaSnapshot(
    val session: SessionReference,
    val epoch: Long,
    val paused: Boolean,
    val copiedFrames: Long = 0,
    val enqueuedFrames: Long = 0,
    val writtenFrames: Long = 0,
    val invalidatedFrames: Long = 0,
    val rejectedFrames: Long = 0,
    val enqueueCalls: Long = 0,
    val writeCalls: Long = 0,
    val zeroWrites: Long = 0,
    val flushes: Long = 0,
    val initialFlushes: Long = 0,
    val transitions: Long = 0,
    val sampleRate: Int = 0,
    val channels: Int = 0,
    val formatChanges: Long = 0,
    val maxBlockFrames: Long = 0,
    val device: PcmDeviceQaSnapshot? = null,
    val failure: String? = null,
) {
    /**
     * Copied frames not yet written, invalidated or rejected, e.g. 100 copied, 60 written, 10
     * invalidated and 5 rejected leaves 25 pending.
     */
    val pendingFrames get() = copiedFrames - writtenFrames - invalidatedFrames - rejectedFrames
}

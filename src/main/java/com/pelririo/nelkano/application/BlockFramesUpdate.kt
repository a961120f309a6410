/*
 * Folds one PCM block into a QA snapshot. The block's frame count is added to the copied and
 * invalidated totals, and the largest block size is kept.
 */
package com.pelririo.nelkano.application

private class BlockFramesUpdate(
    private val transport: SessionPcmTransport,
    private val block: SessionPcmTransport.Block,
) : (PcmTransportQaSnapshot) -> PcmTransportQaSnapshot {
    /**
     * Returns a new snapshot through copy. For example, a 256-frame block raises maxBlockFrames
     * from 128 to 256.
     */
    override fun invoke(it: PcmTransportQaSnapshot): PcmTransportQaSnapshot =
        it.copy(
            copiedFrames = it.copiedFrames + transport.frames(block),
            invalidatedFrames = it.invalidatedFrames + transport.frames(block),
            maxBlockFrames = maxOf(it.maxBlockFrames, transport.frames(block)),
        )
}

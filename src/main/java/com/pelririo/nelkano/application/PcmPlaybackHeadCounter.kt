package com.pelririo.nelkano.application

class PcmPlaybackHeadCounter {
    private var previous: Long? = null
    var wraps: Long = 0
        private set
    var discontinuities: Long = 0
        private set

    /**
     * Extends the 32-bit head to 64 bits as wraps times 2^32 plus head. For example, one wrap and
     * head 10 give 4294967306. Discontinuities do not change the result.
     */
    fun sample(unsignedHead: Long): Long {
        // Only unsigned 32-bit values are accepted.
        require(unsignedHead in 0L..0xffff_ffffL)
        val last = previous
        // A large backwards jump is a 32-bit wrap; a small one is a discontinuity.
        if (last != null && unsignedHead < last) {
            if (last - unsignedHead > (1L shl 31)) wraps += 1 else discontinuities += 1
        }
        previous = unsignedHead
        return wraps * (1L shl 32) + unsignedHead
    }
}

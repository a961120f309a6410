/*
 * Suspends until the data peer is open, then returns true.
 */
package com.pelririo.nelkano.community

import com.pelririo.nelkano.domain.CableDataPeer

internal suspend fun pumpOpen(rtc: CableDataPeer): Boolean {
    rtc.awaitOpen()
    return true
}

/*
 * Starts a link session with both players' states, local role, peer endpoint, nonce, RTC seconds
 * and a default four-frame delay.
 */
package com.pelririo.nelkano.domain

data class LocalLinkStart(
    val hostState: ByteArray,
    val guestState: ByteArray,
    val localRole: Int,
    val address: String,
    val port: Int,
    val nonce: String,
    val rtcEpochSeconds: Long,
    val delayFrames: Int = 4,
)

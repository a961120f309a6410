/*
 * Pairs a session id with a host uid, and the data class gives value equality.
 */
package com.pelririo.nelkano.extensions

data class SharedConsoleFeed(
    val sessionId: String,
    val hostUid: Int,
)

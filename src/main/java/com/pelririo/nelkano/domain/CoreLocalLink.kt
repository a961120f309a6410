/*
 * Declares a local link that exports state and status and begins or ends temporary runs, and
 * continueWithoutPeer defaults to false.
 */
package com.pelririo.nelkano.domain

interface CoreLocalLink {
    val spec: LocalLinkSpec
    suspend fun exportState(): ByteArray
    suspend fun status(): String
    suspend fun continueWithoutPeer(): Boolean = false
    suspend fun beginTemporary(start: LocalLinkStart)
    suspend fun endTemporary()
}

/*
 * Declares the contract for a link-play backend: its spec, a status text, exported state, a paired
 * temporary begin and end, and an optional no-peer continuation.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.LocalLinkSpec
import com.pelririo.nelkano.domain.LocalLinkStart

interface LocalLinkBackend {
    val spec: LocalLinkSpec
    fun status(): String
    fun continueWithoutPeer(): Boolean = false
    fun exportState(): ByteArray
    fun beginTemporary(start: LocalLinkStart)
    fun endTemporary()
}

/*
 * Builds a peer from ICE servers plus callbacks taking signal strings, byte arrays and failure
 * text.
 */
package com.pelririo.nelkano.domain

interface CableDataPeerFactory {
    fun create(
        ice: List<CableIceServer>,
        signal: (String) -> Unit,
        data: (ByteArray) -> Unit,
        failed: (String) -> Unit,
    ): CableDataPeer
}

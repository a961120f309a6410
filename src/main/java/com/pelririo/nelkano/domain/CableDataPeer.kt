/*
 * Abstracts a peer channel that trades string signals, opens, sends bytes and closes.
 */
package com.pelririo.nelkano.domain

interface CableDataPeer {
    suspend fun offer()
    suspend fun receiveSignal(value: String)
    suspend fun awaitOpen()
    suspend fun send(bytes: ByteArray)
    fun close()

    /**
     * Does nothing unless an implementation overrides it.
     */
    fun enableIceRecovery() = Unit
}

/*
 * Adapts a tunnel into a data callback that passes each byte array to receive.
 */
package com.pelririo.nelkano.extensions

private class CableSocketTunnelReceiver(private val tunnel: CableSocketTunnel) : (ByteArray) -> Unit {
    override fun invoke(data: ByteArray) = tunnel.receive(data)
}

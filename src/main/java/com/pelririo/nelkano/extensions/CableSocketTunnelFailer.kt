/*
 * Adapts a tunnel into an error callback that forwards each message to fail.
 */
package com.pelririo.nelkano.extensions

private class CableSocketTunnelFailer(private val tunnel: CableSocketTunnel) : (String) -> Unit {
    override fun invoke(error: String) = tunnel.fail(error)
}

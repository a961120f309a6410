/*
 * Forwards one receive call for the owner and relay to operations.
 */
package com.pelririo.nelkano.extensions

internal suspend fun runReceive(
    operations: OnlineRelayOperations,
    owner: String,
    relay: OnlineRelayOperations.Relay
) {
    operations.receive(owner, relay)
}

/*
 * Forwards one send call for the owner and relay to operations.
 */
package com.pelririo.nelkano.extensions

internal suspend fun runSend(
    operations: OnlineRelayOperations,
    owner: String,
    relay: OnlineRelayOperations.Relay
) {
    operations.send(owner, relay)
}

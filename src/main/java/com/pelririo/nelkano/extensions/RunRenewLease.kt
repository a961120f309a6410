/*
 * Forwards one lease renewal for the owner and relay to operations.
 */
package com.pelririo.nelkano.extensions

internal suspend fun runRenewLease(
    operations: OnlineRelayOperations,
    owner: String,
    relay: OnlineRelayOperations.Relay
) {
    operations.renewLease(owner, relay)
}

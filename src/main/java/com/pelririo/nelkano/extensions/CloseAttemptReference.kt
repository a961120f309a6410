/*
 * Wraps an attempt as a no-argument function that closes the attempt when invoked.
 */
package com.pelririo.nelkano.extensions

private class CloseAttemptReference(
    private val attempt: FriendCableRendezvous.Attempt
) : () -> Unit {
        override fun invoke(): Unit = attempt.close()
    }

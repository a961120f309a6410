package com.pelririo.nelkano.extensions

/** Routes peer failures to the attempt's failure record. */
internal fun FriendCableRendezvous.Attempt.attemptCreatedFailure(): (String) -> Unit =
    this::recordFailure

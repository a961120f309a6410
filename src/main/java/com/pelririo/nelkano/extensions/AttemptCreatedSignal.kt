package com.pelririo.nelkano.extensions

/** Forwards locally produced signals to the attempt's signal queue. */
internal fun FriendCableRendezvous.Attempt.attemptCreatedSignal(): (String) -> Unit =
    this::queueSignal

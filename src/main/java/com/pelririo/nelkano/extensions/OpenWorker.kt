package com.pelririo.nelkano.extensions

// Runs a single attempt to completion.
internal suspend fun openWorker(attempt: FriendCableRendezvous.Attempt) { attempt.run() }

/*
 * Lets one caller at a time suspend until a collector of requests accepts or rejects a streaming
 * request. ask sends a Request over a rendezvous channel and awaits its deferred. answer and
 * cancel complete that deferred, and pending limits answers to the current request.
 */
package com.pelririo.nelkano.platform.android

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class StreamingApproval {
    data class Request(
        val game: String,
        val destination: String = "https://streaming.example",
        internal val result: CompletableDeferred<Boolean> = CompletableDeferred(),
    )

    private val channel = Channel<Request>()
    @Volatile private var pending: Request? = null
    val requests: Flow<Request> = channel.receiveAsFlow()

    suspend fun ask(game: String): Boolean {
        check(pending == null) { "approval-busy" }
        val request = Request(game)
        pending = request
        return try {
            // The timeout covers both waiting for a collector to receive the request and waiting
            // for the answer.
            withTimeout(120_000) {
                channel.send(request)
                request.result.await()
            }
        } finally {
            // The identity check clears only this call's own request.
            if (pending === request) pending = null
        }
    }

    fun answer(request: Request, accepted: Boolean) {
        if (pending === request) request.result.complete(accepted)
    }

    fun cancel() {
        pending?.result?.complete(false)
    }
}

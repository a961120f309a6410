/*
 * Serialises keyboard requests for sessions through an unbounded channel, which one coroutine
 * drains in order into deliver. Each request carries the epoch its caller expected. invalidate
 * advances the epoch so that accepts rejects any request stamped earlier.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreKeyboardKey
import com.pelririo.nelkano.domain.CoreKeyboardSource
import com.pelririo.nelkano.domain.SessionReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SessionKeyboardInputQueue(
    scope: CoroutineScope,
    deliver: suspend (SessionKeyboardRequest) -> Unit,
) {
    private val epoch = MutableStateFlow(0L)
    private val requests = Channel<SessionKeyboardRequest>(Channel.UNLIMITED)

    // Delivers queued requests in order; the channel is cancelled once the consumer stops.
    init { scope.launch { try { for (request in requests) deliver(request) } finally { requests.cancel() } } }

    val currentEpoch: Long get() = epoch.value
    /**
     * trySend never suspends on an unlimited channel, and once the channel is cancelled the
     * request is dropped. keys is copied with toSet, so later changes by the caller do not alter
     * the queued request.
     */
    fun request(
        reference: SessionReference,
        expectedEpoch: Long,
        keys: Set<CoreKeyboardKey>,
        source: CoreKeyboardSource = CoreKeyboardSource.PHYSICAL,
        touchContext: TouchControlContext? = null,
    ) { requests.trySend(SessionKeyboardRequest(reference, expectedEpoch, keys.toSet(), source = source, touchContext = touchContext)) }
    fun release(reference: SessionReference, expectedEpoch: Long, source: CoreKeyboardSource = CoreKeyboardSource.PHYSICAL) {
        requests.trySend(SessionKeyboardRequest(reference, expectedEpoch, emptySet(), release = true, source = source))
    }
    fun accepts(request: SessionKeyboardRequest): Boolean = request.epoch == epoch.value
    /**
     * Example: requests stamped with epoch 3 fail accepts once this moves the epoch to 4.
     */
    fun invalidate() { epoch.update { it + 1L } }
}

/*
 * Serializes key requests and touch releases through an unbounded channel that one coroutine
 * launched in scope drains. As a result, deliver and releaseTouch run one at a time, in the order
 * they were sent.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class SessionKeyQueue(
	scope: CoroutineScope,
	releaseTouch: suspend (TouchControlContext) -> Unit = {},
	deliver: suspend (SessionKeyRequest) -> Unit,
) {
	private sealed interface Command {
		data class Key(
			val request: SessionKeyRequest,
		) : Command

		data class Release(
			val context: TouchControlContext,
		) : Command
	}

	private val requests = Channel<Command>(Channel.UNLIMITED)

	init {
		scope.launch {
			try {
				for (command in requests) {
					when (command) {
						is Command.Key -> deliver(command.request)
						is Command.Release -> releaseTouch(command.context)
					}
				}
			} finally {
				// Runs however the loop ends, including scope cancellation; it drops pending
				// commands, and later trySend results are ignored.
				requests.cancel()
			}
		}
	}

	fun send(request: SessionKeyRequest) {
		requests.trySend(Command.Key(request))
	}

	fun releaseTouch(context: TouchControlContext) {
		requests.trySend(Command.Release(context))
	}
}

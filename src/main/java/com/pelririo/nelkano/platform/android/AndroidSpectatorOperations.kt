/*
 * Builds SpectatorOperations for Android by adapting the account gateway, streaming operations and
 * context into its function parameters.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SpectatorOperations

import kotlinx.coroutines.CoroutineScope

fun androidSpectatorOperations(
    context: Context,
    sessions: SessionOwner,
    account: AndroidAccountGateway,
    streaming: AndroidStreamingOperations,
    scope: CoroutineScope,
    matchesControllerFeed: (String, Int) -> Boolean,
): SpectatorOperations<AndroidSpectatorReceiver> = SpectatorOperations(
    sessions = sessions,
    scope = scope,
    accountUid = { account.streamingUid() ?: 0 },
    request = { uid, method, path, body -> account.spectatorRequest(uid, method, path, body) },
    streaming = { function, player, arguments, authenticated ->
        streaming.call(function, player, arguments, false, authenticated)
    },
    createReceiver = { owner, sessionId, message ->
        AndroidSpectatorReceiver(context, scope, owner, sessionId, account, message)
    },
    matchesControllerFeed = matchesControllerFeed,
)

/*
 * Launches the mailbox loop in the given scope, then runs the session in the caller.
 */
package com.pelririo.nelkano.community

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CommunityChatHost.runForegroundSession(scope: CoroutineScope) {
    scope.launch { runMailbox() }
    runSession()
}

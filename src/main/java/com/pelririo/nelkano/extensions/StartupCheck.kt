/*
 * Acts only when the session state is Active with local link play marked and operations.current is
 * null. It then ends link play on that session and otherwise does nothing.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState

/** At start no lease exists yet, so link play still marked on the active session is ended. */
internal suspend fun SessionOwner.startupCheck(operations: LocalLinkOperations) {
    val active = state.value as? SessionState.Active ?: return
    if (active.localLinkPlay && operations.current == null) endLocalLinkPlay(active.session)
}

/*
 * Ends local-link play only for a prepared lease whose session is the one currently active in the
 * session state.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.SessionState

internal suspend fun LocalLinkOperations.endPlayIfActive(lease: LocalLinkOperations.Lease) {
    if (!lease.prepared) return
    val state = sessions.state.value as? SessionState.Active ?: return
    if (state.session == lease.ref) sessions.endLocalLinkPlay(lease.ref)
}

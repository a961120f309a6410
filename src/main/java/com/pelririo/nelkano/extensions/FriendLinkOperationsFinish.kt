/*
 * For a prepared lease whose ref is the active local session, ends local link play and writes the
 * outcome into result; otherwise result is left untouched.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.SessionState
import kotlin.jvm.internal.Ref

internal suspend fun FriendLinkOperations.endLinkPlay(lease: FriendLinkOperations.Lease, result: Ref.BooleanRef, progress: Boolean) {
    if (!lease.prepared) return
    val local = sessions.state.value as? SessionState.Active
    if (local?.session == lease.ref) {
        result.element = sessions.endLocalLinkPlay(lease.ref, progress && lease.nativeStarted)
    }
}

/*
 * Tells whether a state no longer holds this exact frame instance; any non-active state counts as
 * changed.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.VideoFrame

private class FrameChangedCheck(
    private val frame: VideoFrame,
) {
    operator fun invoke(state: SessionState) =
        (state as? SessionState.Active)?.frame !== frame
}

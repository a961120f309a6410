/*
 * Stops the given streaming session, passing it the reason string unchanged.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.platform.android.streaming.WebRtcStreamingSession

internal suspend fun stopStreamingSession(
    session: WebRtcStreamingSession,
    reason: String
) {
    session.stop(reason)
}

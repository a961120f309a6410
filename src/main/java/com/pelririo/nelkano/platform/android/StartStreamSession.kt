/*
 * Starts the WebRTC streaming session over the given signaling client and returns whatever start
 * returns.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.platform.android.streaming.StreamingSignalingClient
import com.pelririo.nelkano.platform.android.streaming.WebRtcStreamingSession

private fun WebRtcStreamingSession.startStreamSession(
    signaling: StreamingSignalingClient,
) = start(signaling)

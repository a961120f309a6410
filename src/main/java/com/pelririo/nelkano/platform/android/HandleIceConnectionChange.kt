/*
 * Routes every ICE connection state change into recovery, which returns early when recovery isn't
 * needed.
 */
package com.pelririo.nelkano.platform.android

import org.webrtc.PeerConnection

private suspend fun AndroidCableDataPeer.handleIceConnectionChange(
    state: PeerConnection.IceConnectionState,
) {
    requestRecovery(state)
}

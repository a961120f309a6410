/*
 * Tries to recover the ICE connection within 26 seconds and fails the peer if recovery times out
 * or throws.
 */
package com.pelririo.nelkano.platform.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import org.webrtc.PeerConnection

internal suspend fun AndroidCableDataPeer.requestRecovery(
    state: PeerConnection.IceConnectionState,
    remoteRequested: Boolean = false,
) {
    try {
        // A locally seen DISCONNECTED state gets 1.2 s to reconnect before a restart is attempted.
        if (!remoteRequested && state == PeerConnection.IceConnectionState.DISCONNECTED) {
            delay(1_200)
        }
        // Local requests stop here if ICE is already connected; remote requests always continue.
        if (!remoteRequested && iceConnected()) return
        withTimeout(26_000) { recoverConnection() }
    } catch (_: TimeoutCancellationException) {
        // After a timeout, the peer is failed only if the calling coroutine is still active.
        if (currentCoroutineContext().isActive) fail("No se pudo recuperar la conexión del cable link.")
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        fail("No se pudo recuperar la conexión del cable link.")
    }
}

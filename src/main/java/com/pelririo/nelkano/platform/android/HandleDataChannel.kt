/*
 * A channel that arrives after the peer has closed is closed and disposed; otherwise it is
 * observed.
 */
package com.pelririo.nelkano.platform.android

import org.webrtc.DataChannel

private fun AndroidCableDataPeer.handleDataChannel(value: DataChannel) {
    if (closed.get()) {
        value.close()
        value.dispose()
    } else {
        observe(value)
    }
}

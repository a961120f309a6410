package com.pelririo.nelkano.platform.android

import java.nio.ByteBuffer

import kotlinx.coroutines.delay

import org.webrtc.DataChannel

/**
 * Loops until the chunk is handed to the channel; throws as soon as the peer is not live, the
 * channel is missing, or it is not open.
 */
internal suspend fun AndroidCableDataPeer.sendChunk(owned: ByteArray) {
    while (true) {
        ensureLive()
        val channel = channel ?: error("Cable channel missing")
        if (channel.state() != DataChannel.State.OPEN) error("Cable data channel is not open")
        // Retry shortly while the channel's send buffer is too full to take this chunk.
        if (channel.bufferedAmount() + owned.size <= 256 * 1024L &&
            channel.send(DataChannel.Buffer(ByteBuffer.wrap(owned), true))
        ) return
        delay(5)
    }
}

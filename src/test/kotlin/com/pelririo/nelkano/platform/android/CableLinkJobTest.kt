package com.pelririo.nelkano.platform.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelririo.nelkano.domain.CableDataPeer
import com.pelririo.nelkano.platform.android.webrtc.WebRtcShadows
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A cable link between two peers of the app's factory: offer, answer and ICE over a relay, then data both ways. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [WebRtcShadows.Factory::class, WebRtcShadows.FactoryBuilder::class, WebRtcShadows.Peer::class, WebRtcShadows.Channel::class])
class CableLinkJobTest {
    @Test
    fun twoPeersOpenALinkAndPassDataBothWays() = runBlocking {
        val relay = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val factory = AndroidCableDataPeerFactory(ApplicationProvider.getApplicationContext())
        val toFirst = Channel<String>(Channel.UNLIMITED)
        val toSecond = Channel<String>(Channel.UNLIMITED)
        val atFirst = Channel<ByteArray>(Channel.UNLIMITED)
        val atSecond = Channel<ByteArray>(Channel.UNLIMITED)
        val failures = mutableListOf<String>()
        val first = factory.create(emptyList(), { toSecond.trySend(it) }, { atFirst.trySend(it) }, { failures += it })
        val second = factory.create(emptyList(), { toFirst.trySend(it) }, { atSecond.trySend(it) }, { failures += it })
        // Signals travel in order, as over the online relay.
        fun forward(signals: Channel<String>, peer: CableDataPeer) = relay.launch { for (signal in signals) peer.receiveSignal(signal) }
        forward(toFirst, first)
        forward(toSecond, second)
        try {
            withTimeout(20_000) {
                first.offer()
                first.awaitOpen()
                second.awaitOpen()
                first.send(byteArrayOf(1, 2, 3))
                assertArrayEquals(byteArrayOf(1, 2, 3), atSecond.receive())
                val large = ByteArray(16 * 1024 + 1) { it.toByte() }
                second.send(large)
                assertArrayEquals(large, atFirst.receive())
            }
            assertEquals(emptyList<String>(), failures)
        } finally {
            first.close()
            second.close()
            relay.cancel()
        }
    }
}

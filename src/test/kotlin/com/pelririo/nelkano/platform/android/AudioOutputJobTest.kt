package com.pelririo.nelkano.platform.android

import android.app.Application
import com.pelririo.nelkano.application.SessionPcmTransport
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.VideoFrame
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

/** The sound of a playing game goes through the PCM transport to an AudioTrack. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioOutputJobTest {
    @Test
    fun gameSoundReachesAudioTrack() {
        val written = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(written) { written.write(data) } }
        val transport = SessionPcmTransport(100)
        val audio = AndroidPcmAudio(transport)
        val session = SessionReference("game", 1)
        transport.transition(session, paused = false, volume = 100)
        // 40 ms of a stereo square wave at 44.1 kHz, more than the 20 ms the track waits for.
        val pcm = ByteArray(1764 * 4) { if ((it / 4) % 100 < 50) 0x20 else 0x00 }
        val block = transport.copy(transport.ticket(session)!!, VideoFrame(1, 1, pcm = pcm, sampleRate = 44_100, channels = 2))!!
        runBlocking { transport.send(block) }
        val deadline = System.currentTimeMillis() + 10_000
        while (synchronized(written) { written.size() } < pcm.size && System.currentTimeMillis() < deadline) Thread.sleep(10)
        audio.close()
        assertArrayEquals(pcm, synchronized(written) { written.toByteArray() })
    }
}

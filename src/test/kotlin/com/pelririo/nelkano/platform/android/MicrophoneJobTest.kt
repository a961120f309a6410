package com.pelririo.nelkano.platform.android

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** A module asks for the microphone: samples once allowed, nothing when refused. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MicrophoneJobTest {
    private val context = RuntimeEnvironment.getApplication()
    private var reads = 0

    @Before
    fun microphone() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                reads++
                for (index in offset until offset + size) data[index] = index.toByte()
                return size
            }
        })
    }

    @Test
    fun allowedGivesSamples() {
        val authorization = AndroidMicrophoneAuthorization(context)
        val platform = AndroidMicrophonePlatform(context, authorization)
        assertEquals("prompt", platform.capabilities().permission)
        val capture = runBlocking {
            // The permission dialog (MainActivity's launcher) answers "allow" and the system grants it.
            val dialog = async {
                authorization.requests.first().also {
                    shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
                    authorization.answer(it, true)
                }
            }
            platform.open("module@test", 16_000).also { dialog.await() }
        }
        val block = capture.read(640)
        capture.close()
        assertArrayEquals(ByteArray(640) { it.toByte() }, block)
        assertEquals(listOf(16_000, 24_000, 48_000), platform.capabilities().sampleRates)
    }

    @Test
    fun refusedGivesNothing() {
        val authorization = AndroidMicrophoneAuthorization(context)
        val platform = AndroidMicrophonePlatform(context, authorization)
        val failure = runBlocking {
            // The permission dialog (MainActivity's launcher) answers "refuse".
            val dialog = async { authorization.requests.first().also { authorization.answer(it, false) } }
            val opened = runCatching { platform.open("module@test", 16_000) }
            dialog.await()
            opened.exceptionOrNull()
        }
        assertEquals("microphone-permission-denied", failure?.message)
        assertEquals(0, reads)
        assertFalse(authorization.granted())
    }
}

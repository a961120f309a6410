package com.pelririo.nelkano.platform.android

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import com.pelririo.nelkano.domain.MicrophoneCapture
import com.pelririo.nelkano.domain.MicrophoneInfo
import com.pelririo.nelkano.domain.MicrophonePlatform

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Mono 16-bit PCM capture through [AudioRecord], opened only after [AndroidMicrophoneAuthorization]
 * allows it.
 */
internal class AndroidMicrophonePlatform(
    context: Context,
    private val authorization: AndroidMicrophoneAuthorization,
) : MicrophonePlatform {
    private val available = context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)

    /**
     * Reports "prompt" whenever permission is not currently granted, as the camera does.
     */
    override fun capabilities(): MicrophoneInfo = MicrophoneInfo(
        available,
        if (authorization.granted()) "granted" else "prompt",
        if (available) RATES.filter { minimumBuffer(it) > 0 } else emptyList(),
    )

    @SuppressLint("MissingPermission")
    override suspend fun open(owner: String, sampleRate: Int): MicrophoneCapture {
        require(available && sampleRate in RATES) { "microphone-not-found" }
        check(authorization.authorize(owner)) { "microphone-permission-denied" }
        val minimum = minimumBuffer(sampleRate)
        check(minimum > 0) { "microphone-format-unavailable" }
        // Half a second of audio keeps a slow reader from losing samples between reads.
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum, sampleRate),
        )
        val closed = AtomicBoolean(false)
        val capture = object : MicrophoneCapture {
            override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
                check(!closed.get() && authorization.granted()) { "microphone-permission-revoked" }
                val read = record.read(bytes, offset, length)
                check(read >= 0) { "microphone-read-failed" }
                return read
            }

            override fun close() {
                if (closed.compareAndSet(false, true)) {
                    runCatching { record.stop() }
                    record.release()
                }
            }
        }
        try {
            check(record.state == AudioRecord.STATE_INITIALIZED) { "microphone-start-failed" }
            record.startRecording()
        } catch (error: Throwable) {
            capture.close()
            throw error
        }
        return capture
    }

    override fun cancel(owner: String) = authorization.cancel(owner)
    override fun cancelAll() = authorization.cancelAll()

    private fun minimumBuffer(rate: Int) =
        AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)

    private companion object {
        /** The rates ModuleMicrophoneOperations accepts. */
        val RATES = listOf(16_000, 24_000, 48_000)
    }
}

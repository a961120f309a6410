/*
 * Routes the transport's session state and per-frame sound requests to two audio outputs that are
 * built only when needed. A coroutine on the media thread passes the transport a device whose
 * state and play callbacks share local variables: session, generation, pause flag, volume and last
 * beep request. state() clears effects when the session or generation changes, then reapplies
 * pause and volume; play() creates outputs on demand and queues sounds.
 */
package com.pelririo.nelkano.platform.android

import android.os.Handler
import android.os.HandlerThread
import com.pelririo.nelkano.application.SessionMediaTransport
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.SoundPlayback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Plays [SessionMediaTransport] state on a dedicated [HandlerThread]. Sound
 * effects go through [AndroidGameAudio] and the beep through
 * [AndroidChip8Audio]. Both are created on first use and closed when the
 * transport closes the device.
 */
internal class AndroidSessionMediaAudio(
    transport: SessionMediaTransport,
) : AutoCloseable {
    /**
     * Started at once so its looper exists when the Handler below is built.
     */
    private val thread = HandlerThread("Nelkano-Media").also { it.start() }
    private val handler = Handler(thread.looper)
    private val dispatcher = handler.asCoroutineDispatcher("Nelkano-Media")
    /**
     * SupervisorJob keeps one failed child from cancelling the scope's other work.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    init {
        scope.launch {
            var reference: SessionReference? = null
            var thisGeneration = -1L
            var sounding = false
            // Starts paused so nothing sounds before the first state call.
            var isPaused = true
            // Default gain until state supplies one; play applies it to a newly built effects
            // player.
            var gain = 70
            var media: AndroidGameAudio? = null
            var tone: AndroidChip8Audio? = null
            transport.play(object : SessionMediaTransport.Device {
                override fun state(
                    session: SessionReference?,
                    paused: Boolean,
                    volume: Int,
                    generation: Long,
                ) {
                    // A new session or generation drops queued effects and forgets the beep, so
                    // sound from the old run does not carry over.
                    if (reference != session || thisGeneration != generation) {
                        media?.update(id = null, commands = emptyList(), pause = true)
                        sounding = false
                    }
                    thisGeneration = generation
                    if (paused) {
                        sounding = false
                    }
                    reference = session
                    media?.volume(volume)
                    media?.update(
                        id = session?.id,
                        commands = emptyList(),
                        pause = paused,
                    )
                    tone?.update(
                        beep = sounding && !paused,
                        gain = volume,
                    )
                    isPaused = paused
                    gain = volume
                }

                override suspend fun play(
                    sounds: List<SoundPlayback>,
                    beep: Boolean,
                    durationNanos: Long,
                ) {
                    if (sounds.isNotEmpty()) {
                        // The effects player is created only for the first non-empty sound list
                        // and takes the current gain right away.
                        val effects = media ?: AndroidGameAudio(dispatcher).also {
                            media = it
                            it.volume(gain)
                        }
                        effects.update(
                            id = reference?.id,
                            commands = sounds,
                            pause = isPaused,
                        )
                    }
                    if (beep && tone == null) {
                        tone = AndroidChip8Audio()
                    }
                    // The beep sounds only while unpaused; tone stays null until a beep is first
                    // requested.
                    tone?.update(beep = beep && !isPaused, gain = gain)
                    // Remembered so that a later unpause in state can bring the beep back.
                    sounding = beep
                }

                override fun close() {
                    media?.close()
                    tone?.close()
                }
            })
        }
    }

    override fun close() {
        scope.cancel()
        // Posted so quitSafely runs after the messages already queued on the thread.
        handler.post { thread.quitSafely() }
    }
}

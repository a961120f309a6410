/*
 * Turns repeated update calls into a continuous beep. A change in volume rebuilds the
 * ToneGenerator, and the tone only starts or stops when the beep flag differs from the last state.
 */
package com.pelririo.nelkano.platform.android

import android.media.AudioManager
import android.media.ToneGenerator

class AndroidChip8Audio {
    private var tone = ToneGenerator(AudioManager.STREAM_MUSIC, 70)
    private var active = false
    private var volume = 70

    fun update(beep: Boolean, gain: Int = 70) {
        val clamped = gain.coerceIn(0, 100)
        if (clamped != volume) {
            tone.stopTone()
            tone.release()
            tone = ToneGenerator(AudioManager.STREAM_MUSIC, clamped)
            volume = clamped
            // Resetting this lets a beep that is still on restart on the new generator.
            active = false
        }
        if (beep == active) return
        active = beep
        if (beep) tone.startTone(ToneGenerator.TONE_PROP_BEEP, -1)
        else tone.stopTone()
    }

    fun close() {
        tone.stopTone()
        tone.release()
    }
}

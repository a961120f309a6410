/*
 * Wraps the audio preferences as an (Int) -> Unit function that passes each volume straight to
 * saveVolume.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.platform.android.AndroidAudioPreferences

private class SaveAudioVolume(private val preferences: AndroidAudioPreferences) : (Int) -> Unit {
    override fun invoke(volume: Int) = preferences.saveVolume(volume)
}

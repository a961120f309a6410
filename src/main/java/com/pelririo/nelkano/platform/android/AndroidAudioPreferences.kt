/*
 * Keeps the playback volume in private preferences with a default of 70, clamped to 0–100 on read
 * and write, so 150 is stored as 100.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import android.content.SharedPreferences

class AndroidAudioPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("playback", Context.MODE_PRIVATE)
    fun volume(): Int = prefs.getInt("volume", 70).coerceIn(0, 100)
    fun saveVolume(value: Int) { prefs.edit().putInt("volume", value.coerceIn(0, 100)).apply() }
    }

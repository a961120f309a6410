/*
 * Opens microphone captures per owner and reports capabilities; both cancel methods do nothing
 * unless overridden.
 */
package com.pelririo.nelkano.domain

interface MicrophonePlatform {
    suspend fun open(owner: String, sampleRate: Int): MicrophoneCapture
    fun capabilities(): MicrophoneInfo
    fun cancel(owner: String) = Unit
    fun cancelAll() = Unit
}

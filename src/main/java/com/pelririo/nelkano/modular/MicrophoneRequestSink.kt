/*
 * Handles each microphone authorization request by storing it on the activity and then launching
 * the RECORD_AUDIO permission prompt.
 */
package com.pelririo.nelkano.modular

import android.Manifest

import androidx.activity.result.ActivityResultLauncher

import com.pelririo.nelkano.platform.android.AndroidMicrophoneAuthorization

import kotlinx.coroutines.flow.FlowCollector

internal class MicrophoneRequestSink(
    private val activity: MainActivity,
    private val moduleMicrophonePermission: ActivityResultLauncher<String>
) : FlowCollector<AndroidMicrophoneAuthorization.Request> {
    override suspend fun emit(value: AndroidMicrophoneAuthorization.Request) {
        // Stored before the launch, so the pending request is already on the activity; a newer
        // request overwrites it.
        activity.moduleMicrophoneRequest = value
        moduleMicrophonePermission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

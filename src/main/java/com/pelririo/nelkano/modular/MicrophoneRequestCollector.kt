/*
 * Suspends while it forwards every microphone authorization request from
 * AndroidMicrophoneAuthorization to one MicrophoneRequestSink, which records the request and
 * starts the permission prompt; it returns only when that flow ends.
 */
package com.pelririo.nelkano.modular

import androidx.activity.result.ActivityResultLauncher

import com.pelririo.nelkano.platform.android.AndroidMicrophoneAuthorization

internal class MicrophoneRequestCollector(
    private val moduleMicrophone: AndroidMicrophoneAuthorization,
    private val activity: MainActivity,
    private val moduleMicrophonePermission: ActivityResultLauncher<String>
) {
    suspend operator fun invoke() {
        moduleMicrophone.requests.collect(
            collector = MicrophoneRequestSink(
                activity = activity,
                moduleMicrophonePermission = moduleMicrophonePermission
            )
        )
    }
}

/*
 * Collects streaming approval requests into one StreamingRequestSink, which gets the same
 * streaming instance to answer them and the microphone launcher for when the permission is
 * missing; suspends until the flow ends.
 */
package com.pelririo.nelkano.modular

import androidx.activity.result.ActivityResultLauncher

import com.pelririo.nelkano.platform.android.AndroidStreamingOperations

internal class StreamingRequestCollector(
    private val streaming: AndroidStreamingOperations,
    private val activity: MainActivity,
    private val microphonePermission: ActivityResultLauncher<String>
) {
    suspend operator fun invoke() {
        streaming.approval.requests.collect(
            collector = StreamingRequestSink(
                activity = activity,
                streaming = streaming,
                microphonePermission = microphonePermission
            )
        )
    }
}

/*
 * Turns each camera authorization request from the flow into a system CAMERA permission prompt.
 * The collector subscribes to the requests flow through a sink. For every emitted request, the
 * sink stores it on the activity and then launches the permission launcher.
 */
package com.pelririo.nelkano.modular

import android.Manifest

import androidx.activity.result.ActivityResultLauncher

import com.pelririo.nelkano.platform.android.AndroidCameraAuthorization

import kotlinx.coroutines.flow.FlowCollector

internal class CameraRequestSink(
    private val activity: MainActivity,
    private val moduleCameraPermission: ActivityResultLauncher<String>,
) : FlowCollector<AndroidCameraAuthorization.Request> {

    override suspend fun emit(value: AndroidCameraAuthorization.Request) {
        // The request is stored before the prompt is launched, so the activity holds it by the
        // time the permission result arrives.
        activity.moduleCameraRequest = value
        moduleCameraPermission.launch(Manifest.permission.CAMERA)
    }
}

internal class CameraRequestCollector(
    private val moduleCamera: AndroidCameraAuthorization,
    private val activity: MainActivity,
    private val moduleCameraPermission: ActivityResultLauncher<String>
) {
    /**
     * Suspends for as long as the requests flow is collected; cancelling the calling coroutine
     * ends collection.
     */
    suspend operator fun invoke() {
        moduleCamera.requests.collect(
            collector = CameraRequestSink(
                activity = activity,
                moduleCameraPermission = moduleCameraPermission
            )
        )
    }
}

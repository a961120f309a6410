package com.pelririo.nelkano.modular

import androidx.activity.result.ActivityResultLauncher

import com.pelririo.nelkano.platform.android.AndroidCameraAuthorization

internal class CameraRequestCollector(
    private val moduleCamera: AndroidCameraAuthorization,
    private val activity: MainActivity,
    private val moduleCameraPermission: ActivityResultLauncher<String>
) {
    /**
     * Suspends for as long as the requests flow stays active; each request goes to a new sink that
     * launches the camera permission prompt.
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

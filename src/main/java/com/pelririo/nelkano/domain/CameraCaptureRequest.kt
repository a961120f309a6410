/*
 * Carries what CameraPlatform.start needs: camera id, frame size, frame rate and format string.
 */
package com.pelririo.nelkano.domain

data class CameraCaptureRequest(
    val cameraId: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val format: String,
)

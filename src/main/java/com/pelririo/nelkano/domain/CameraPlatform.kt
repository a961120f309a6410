/*
 * Abstracts camera access: callers check capabilities, list devices, start a capture under an
 * owner key that pushes each frame to a callback, and decode frames into a VideoScreen.
 */
package com.pelririo.nelkano.domain

interface CameraPlatform {
    fun capabilities(): CameraPlatformInfo
    fun list(): List<CameraDeviceInfo>
    suspend fun start(owner: String, request: CameraCaptureRequest, accept: (CameraCapturedFrame) -> Unit): CameraCapture
    fun decode(frame: CameraCapturedFrame): VideoScreen
    /**
     * Both cancel methods do nothing by default, so only overriding implementations stop captures.
     */
    fun cancel(owner: String) = Unit
    fun cancelAll() = Unit
}

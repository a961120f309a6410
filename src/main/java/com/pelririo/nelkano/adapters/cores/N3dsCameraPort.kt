/*
 * Validates host camera images and hands them to the publish function supplied by the backend,
 * mapping the port names cam1 and cam2 to native ids 1 and 2. capabilities lists the two ports and
 * a 1280x720 limit, which deliver enforces.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreCameraCapabilities
import com.pelririo.nelkano.domain.CoreCameraPort
import com.pelririo.nelkano.domain.VideoScreen

/** Puertos CAM HLE del 3DS, no sensores estéreo calibrados. Las imágenes del host nunca se persisten. */
class N3dsCameraPort(
    private val publish: (port: Int, width: Int, height: Int, argb: IntArray?) -> Boolean,
) : CoreCameraPort {
    override suspend fun capabilities() = CoreCameraCapabilities(
        listOf("cam1", "cam2"), 1280, 720,
        listOf(
            "3DS CAM HLE output ports; not calibrated stereo sensors.",
            "Guest RGB565/YUYV output and configured dimensions; optics, crop and sensor timing remain partial.",
            "Host images are transient session resources; no camera pixels are written to save-state files.",
        ),
    )

    override suspend fun deliver(port: String, image: VideoScreen?) {
        val id = when (port) { "cam1" -> 1; "cam2" -> 2
            else -> throw IllegalStateException("camera-port-unavailable") }
        // The pixel count must match the dimensions; for example, 640x480 needs 307_200 values. A
        // null image publishes 0, 0 and null pixels.
        image?.let { require(it.width in 1..1280 && it.height in 1..720 && it.argb.size == it.width * it.height) }
        // A false result from publish, such as after the backend has closed, is raised as
        // "camera-delivery-failed".
        check(publish(id, image?.width ?: 0, image?.height ?: 0, image?.argb)) {
            "camera-delivery-failed"
        }
    }
}

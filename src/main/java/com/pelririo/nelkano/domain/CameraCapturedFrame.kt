/*
 * Carries one frame's bytes with size, MIME type and nanosecond timestamp, as passed to
 * CameraPlatform.decode.
 */
package com.pelririo.nelkano.domain

data class CameraCapturedFrame(
    val width: Int,
    val height: Int,
    val bytes: ByteArray,
    val mimeType: String,
    val timestampNanos: Long,
)

/*
 * Describes one camera returned by CameraPlatform.list, by id, label and facing text.
 */
package com.pelririo.nelkano.domain

data class CameraDeviceInfo(
    val id: String,
    val label: String,
    val facing: String,
)

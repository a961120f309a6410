/*
 * Reports whether camera capture is supported plus a permission string, as returned by
 * CameraPlatform.capabilities.
 */
package com.pelririo.nelkano.domain

data class CameraPlatformInfo(
    val supported: Boolean,
    val permission: String,
)

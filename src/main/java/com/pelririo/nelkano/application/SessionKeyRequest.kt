/*
 * Describes one key press or release for a session, optionally tied to a touch control.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference

data class SessionKeyRequest(
    val reference: SessionReference,
    val code: Int,
    val pressed: Boolean,
    val nativeOnly: Boolean = false,
    val touchContext: TouchControlContext? = null,
    val touchOriginalCode: Int? = null,
)

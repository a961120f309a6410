/*
 * Holds a session reference and epoch for one touch-control lifetime, plus an active flag that
 * starts true and only close clears.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference
import kotlinx.coroutines.flow.MutableStateFlow

class TouchControlContext(
    val reference: SessionReference,
    val epoch: Long,
) {
    private val active = MutableStateFlow(true)

    val isActive: Boolean
        get() = active.value

    fun close() {
        active.value = false
    }
}

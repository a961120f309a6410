/*
 * Models touch input as a closed set of events that each carry their originating context: a bound
 * button press or release, a primary stick position, or a release of everything.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreControlBinding

sealed interface TouchControlEvent {
    val context: TouchControlContext

    data class Button(
        override val context: TouchControlContext,
        val controlId: String,
        val binding: CoreControlBinding,
        val pressed: Boolean,
    ) : TouchControlEvent

    data class PrimaryStick(
        override val context: TouchControlContext,
        val x: Float,
        val y: Float,
    ) : TouchControlEvent {
        override fun toString(): String = "PrimaryStick(context=" + context + "" + x + "" + y + ")"
    }

    /**
     * Carries only the context, so handlers must release whatever that context still holds.
     */
    data class Release(override val context: TouchControlContext) : TouchControlEvent
}

/*
 * Reports whether an event type is in the fixed session-level set; null yields false.
 */
package com.pelririo.nelkano.extensions

object PlayerEventInvalidation {
    fun sessionOnly(type: String?): Boolean = type in setOf(
        "session-started", "session-closed", "session-reset", "save-loaded",
        "display-changed", "session-paused", "session-resumed"
    )
}

/*
 * Immutable state for module update checks: found updates, in-progress flag, optional message,
 * retry delay and notice flag.
 */
package com.pelririo.nelkano.application

data class ModuleUpdatesState(
    val updates: List<ModuleAvailableUpdate> = emptyList(),
    val checking: Boolean = false,
    val message: String? = null,
    val retryAfterSeconds: Long? = null,
    val notice: Boolean = false,
)

/*
 * UI state for spectating: pending offer, watched invitation, message, and busy and muted flags,
 * all empty by default.
 */
package com.pelririo.nelkano.application

data class SpectatorPresentation(
    val incoming: SpectatorInvitation? = null,
    val watching: SpectatorInvitation? = null,
    val message: String = "",
    val busy: Boolean = false,
    val muted: Boolean = false
)

/*
 * Mute and block flags, both false unless set at construction.
 */
package com.pelririo.nelkano.application

data class ChatPreferences(
    val muted: Boolean = false,
    val blocked: Boolean = false
)

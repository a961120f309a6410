/*
 * Holds an invitation's sender, game and session details; sharedConsole is true only for one exact
 * system name.
 */
package com.pelririo.nelkano.application

data class SpectatorInvitation(
    val id: String,
    val senderUid: Int,
    val senderName: String,
    val gameTitle: String,
    val systemName: String,
    val sessionId: String,
) { val sharedConsole: Boolean get() = systemName == "PlayStation · Multijugador" }

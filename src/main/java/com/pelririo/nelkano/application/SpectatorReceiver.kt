/*
 * Receiver that SpectatorOperations creates for each watched invitation: started once, muted on
 * request, closed on leave.
 */
package com.pelririo.nelkano.application

interface SpectatorReceiver {

    fun start()

    fun mute(value: Boolean)

    suspend fun close()
}

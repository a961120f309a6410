/*
 * Declares suspendable reads and writes of raw bytes per GameId; a read may return null.
 */
package com.pelririo.nelkano.domain

interface BatteryStorage {
    suspend fun readBattery(game: GameId): ByteArray?
    suspend fun writeBattery(game: GameId, data: ByteArray)
}

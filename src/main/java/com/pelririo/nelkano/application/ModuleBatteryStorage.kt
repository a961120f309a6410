/*
 * Wraps a BatteryStorage so battery data is saved inside a ModuleSaveEnvelope carrying the
 * policy's module requirements. Reads unwrap that envelope and pass it to policy.validate and then
 * policy.loaded before returning the inner bytes.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.BatteryStorage
import com.pelririo.nelkano.domain.GameId

internal class ModuleBatteryStorage(
    private val storage: BatteryStorage,
    private val policy: ModuleSavePolicy,
) : BatteryStorage {
    override suspend fun readBattery(game: GameId): ByteArray? {
        if (policy.skipsBattery(game)) return null
        val stored = storage.readBattery(game) ?: return null
        // Stored data that fails to decode reads as no battery, the same as skipped or missing
        // data.
        val envelope = ModuleSaveEnvelope.decode(stored) ?: return null
        policy.validate(game, envelope)
        policy.loaded(game, envelope)
        return envelope.bytes
    }

    override suspend fun writeBattery(game: GameId, data: ByteArray) {
        storage.writeBattery(
            game,
            ModuleSaveEnvelope.encode(
                bytes = data,
                owners = policy.requirements(game),
                fresh = policy.freshRequirements(game),
            ),
        )
    }
}

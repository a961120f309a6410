/*
 * Checks that a restore request names the expected session, reads an integer slot from its second
 * argument and passes it with the optional expected game to the native restore.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.SessionReference
import kotlinx.serialization.json.JsonArray

internal suspend fun SessionOwner.restore(
    expected: SessionReference,
    expectedGame: GameId?,
    arguments: JsonArray,
) {
    SessionServiceArguments.requireReference(arguments, expected, size = 2)
    val slot = SessionServiceArguments.integer(arguments[1])
    restoreNative(
        slot = slot,
        expectedGame = expectedGame,
        expected = expected,
    )
}

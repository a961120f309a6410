/*
 * Checks that a reset request holds the expected session reference plus a null second argument,
 * then starts the native reset.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull

internal suspend fun SessionOwner.resetRequested(
    expected: SessionReference,
    arguments: JsonArray,
) {
    SessionServiceArguments.requireReference(arguments, expected, size = 2)
    require(arguments[1] == JsonNull)

    resetRequestedNative(expected)
}

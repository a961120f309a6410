/*
 * Validates a two-element save request for the expected session and passes its integer slot
 * argument to the native save.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference
import kotlinx.serialization.json.JsonArray

internal suspend fun SessionOwner.save(
    expected: SessionReference,
    arguments: JsonArray,
) {
    SessionServiceArguments.requireReference(arguments, expected, size = 2)
    val slot = SessionServiceArguments.integer(arguments[1])
    saveNative(slot = slot, expected = expected)
}

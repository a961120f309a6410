/*
 * Checks a JSON argument array against the session reference, reads the pause flag from index 1,
 * and passes it on with the callsite label.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference

import kotlinx.serialization.json.JsonArray

internal suspend fun SessionOwner.setPausedWithCallsite(
    arguments: JsonArray,
    generation: SessionReference?,
    qaCallsite: String
) {
    SessionServiceArguments.requireReference(arguments, generation, 2)
    val paused = SessionServiceArguments.boolean(arguments[1])
    setPausedNativeWithCallsite(generation, paused, qaCallsite)
}

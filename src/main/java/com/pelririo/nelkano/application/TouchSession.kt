/*
 * Validates a JSON touch request, rejects stale generations, and forwards x, y and pressed from
 * indices 1 to 3 to the native touch.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference

import kotlinx.serialization.json.JsonArray

internal suspend fun SessionOwner.touchSession(
    arguments: JsonArray,
    generation: SessionReference?
) {
    SessionServiceArguments.requireReference(arguments, generation, 4)
    // A null generation skips this staleness check entirely.
    check(generation == null || currentReference() == generation) { "stale-session" }
    val x = SessionServiceArguments.integer(arguments[1])
    val y = SessionServiceArguments.integer(arguments[2])
    val pressed = SessionServiceArguments.boolean(arguments[3])
    touchNative(generation, x, y, pressed)
}

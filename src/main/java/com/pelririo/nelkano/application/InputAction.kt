/*
 * Checks an argument array against the expected session and queues the key it names on the owner's
 * key request channel.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference
import kotlinx.serialization.json.JsonArray

private class InputAction(
    private val expected: SessionReference,
    private val owner: SessionOwner,
) {
    suspend operator fun invoke(arguments: JsonArray) {
        // The arguments hold the session reference, then the key code at index 1 and the pressed
        // flag at index 2.
        SessionServiceArguments.requireReference(arguments, expected, 3)
        // Throws stale-session once the owner has switched sessions, so the key is never queued
        // for the wrong one.
        check(owner.currentReference() == expected) { "stale-session" }
        owner.keyRequests.send(
            SessionKeyRequest(
                reference = expected,
                code = SessionServiceArguments.integer(arguments[1]),
                pressed = SessionServiceArguments.boolean(arguments[2]),
            ),
        )
    }
}

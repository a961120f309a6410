/*
 * Checks the arguments against the stored request's session reference, then delivers a copy of the
 * request carrying the arguments' code and pressed flag.
 */
package com.pelririo.nelkano.application

import kotlinx.serialization.json.JsonArray

private class KeyRequestAction(
    private val request: SessionKeyRequest,
    private val owner: SessionOwner,
) {
    suspend operator fun invoke(arguments: JsonArray) {
        SessionServiceArguments.requireReference(arguments, request.reference, 3)
        // Only code and pressed are replaced; the reference and all other fields come from the
        // stored request.
        owner.deliverKeyNative(
            request.copy(
                code = SessionServiceArguments.integer(arguments[1]),
                pressed = SessionServiceArguments.boolean(arguments[2]),
            ),
        )
    }
}

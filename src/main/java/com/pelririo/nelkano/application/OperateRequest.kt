/*
 * Checks the request against the session reference, builds an operation and value from the method
 * name and the request's second element, then returns operateNative's result.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference
import kotlinx.serialization.json.JsonArray

internal suspend fun SessionOwner.operateRequest(
    request: JsonArray,
    reference: SessionReference,
    method: String,
    qaCallsite: String,
): Boolean {
    SessionServiceArguments.requireReference(request, reference, 2)
    val (operation, value) = SessionServiceArguments.operation(method, request[1])
    return operateNative(reference, operation, value, qaCallsite)
}

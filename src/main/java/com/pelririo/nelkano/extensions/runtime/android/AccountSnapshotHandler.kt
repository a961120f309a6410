/*
 * Serves account calls: account.snapshot gets a fixed JSON object, and every other method throws
 * an IllegalStateException through error.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class AccountSnapshotHandler {
    // Only the account snapshot is served, always as a signed-out placeholder.
    suspend operator fun invoke(
        module: String,
        method: String,
        args: JsonArray,
    ): JsonElement {
        // Only the method name picks the branch; the module and args play no part in the answer.
        if (method != "account.snapshot") {
            error("El acceso a cuentas reales a\u00fan no est\u00e1 disponible en esta compilaci\u00f3n")
        }

        return buildJsonObject {
            put("uid", 0)
            put("signedIn", false)
        }
    }
}

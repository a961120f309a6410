/*
 * Routes named application operations to suspend handlers and runs them through call. Each bind
 * call registers its handlers as one binding, taking over any names already bound, and returns an
 * unbind function that removes only the names that binding still owns. call reads a volatile
 * snapshot without locking, while bind and unbind lock on the instance.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.sdk.ApplicationOperations
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class ApplicationActions {
    @Volatile private var bindings: Map<String, Binding> = emptyMap()
    private class Binding(val actions: Map<String, suspend (JsonArray) -> JsonElement>)

    @Synchronized fun bind(
        actions: Map<String, suspend (JsonArray) -> JsonElement>,
    ): () -> Unit {
        require(actions.keys.all { it in ApplicationOperations.foregroundActions || it == "commands.ui" }) {
            "application-action-unavailable"
        }
        val binding = Binding(actions.toMap())
        bindings += actions.keys.associateWith { binding }
        // Unbinding removes only the operations that still belong to this binding.
        return {
            synchronized(this) {
                bindings = bindings.filterValues { it !== binding }
            }
        }
    }

    suspend fun call(operation: String, args: JsonArray): JsonElement {
        val currentBindings = bindings
        // An empty map means nothing is bound, so this case gets a different error from a name
        // that no binding provides.
        val binding = currentBindings[operation] ?: error(
            if (currentBindings.isEmpty()) "application-foreground-required" else "application-action-unavailable",
        )
        val result = binding.actions.getValue(operation)(args)
        // The result is discarded if the binding was replaced or removed while the action ran.
        if (bindings[operation] !== binding) error("application-foreground-revoked")
        return result
    }
}

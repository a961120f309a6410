/*
 * Routes named operations either to an attached handler or straight to their native
 * implementation. call reads the current handler and a set of bypassed names carried in the
 * coroutine context. When the handler takes a call, it gets a continuation that runs the native
 * code through original. original adds the operation name to that set, so a nested call of the
 * same operation runs natively instead of re-entering the handler.
 */
package com.pelririo.nelkano.application

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

internal class ApplicationOperationPipeline {
    // Operations currently running their native implementation; the handler is skipped for these.
    private class NativeOperations(
        val names: Set<String>,
    ) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<NativeOperations>
    }

    private val handler = MutableStateFlow<ApplicationOperationHandler?>(null)

    fun attach(value: ApplicationOperationHandler): () -> Unit {
        handler.value = value
        return {
            // compareAndSet clears the handler only while it is still this one, so a stale detach
            // after a newer attach leaves the newer handler in place.
            handler.compareAndSet(value, null)
        }
    }

    fun active(operation: String): Boolean {
        return handler.value?.active(operation) == true
    }

    suspend fun call(
        operation: String,
        args: JsonArray,
        native: suspend (JsonArray) -> JsonElement,
    ): JsonElement {
        val value = handler.value
        if (value === null || !value.active(operation) || bypassed(operation)) {
            return native(args)
        }

        // A handler that answers null leaves the call with a JSON null result.
        return value.call(operation, args) { input ->
            original(operation) {
                native(input)
            }
        } ?: JsonNull
    }

    companion object {
        suspend fun bypassed(operation: String): Boolean {
            // A coroutine without a NativeOperations element bypasses nothing.
            val names = currentCoroutineContext()[NativeOperations.Key]?.names ?: emptySet()
            return operation in names
        }

        suspend fun <T> original(
            operation: String,
            action: suspend () -> T,
        ): T {
            val names = currentCoroutineContext()[NativeOperations.Key]?.names ?: emptySet()
            // names + operation builds a new set, so the caller's context keeps its own set after
            // withContext returns.
            return withContext(NativeOperations(names + operation)) {
                action()
            }
        }
    }
}

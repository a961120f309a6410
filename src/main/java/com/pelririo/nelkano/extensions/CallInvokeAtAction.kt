/*
 * A suspend function object that runs one step of a provider chain. It checks the forwarded value
 * against the schema's input object, then calls callInvokeAt with the same arguments but the index
 * advanced by one.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.extensions.ExtensionServices.InvokingProviders
import com.pelririo.nelkano.extensions.ExtensionServices.Provider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject

private class CallInvokeAtAction(
    private val schema: JSONObject,
    private val callerContext: CoroutineContext,
    private val executing: Set<String>,
    private val index: Int,
    private val chain: List<Provider>,
    private val base: Provider,
    private val services: ExtensionServices,
    private val name: String,
    private val operation: String,
    private val caller: JSONObject,
    private val owner: String,
    private val callerJob: Job,
    private val granted: () -> Boolean,
    private val callerToken: Any?,
) : suspend (Any?) -> Any? {
    override suspend fun invoke(forwarded: Any?): Any? {
        ExtensionJson.accepts(schema.getJSONObject("input"), forwarded)
        // Dropping callerContext's Job means withContext keeps the current coroutine's Job while
        // reusing the caller's other context elements. InvokingProviders, built from executing, is
        // added on top.
        val forwardingContext = callerContext.minusKey(Job).plus(InvokingProviders(executing))
        return withContext(forwardingContext) {
            // Only index (plus one) and forwarded differ from the values captured at construction.
            callInvokeAt(
                chain,
                base,
                services,
                name,
                operation,
                caller,
                owner,
                schema,
                callerJob,
                granted,
                callerToken,
                callerContext,
                index + 1,
                forwarded,
            )
        }
    }
}

/*
 * Bridges application operations to the extension service layer. At construction each catalog
 * service gets a base contract, and each owner registers a Caller holding its grant check,
 * authorizer and native implementation. call resolves an operation to its service and runs the
 * native function directly when nothing alters that service. Otherwise it sends an execute request
 * through ExtensionServices, which may come back through invokeBase to run the native function of
 * the owner named in the request. callHost gives host code the same routing through a temporary
 * owner.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.ApplicationOperationPipeline
import com.pelririo.nelkano.sdk.ApplicationServiceCatalog
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

internal class ApplicationServices(private val services: ExtensionServices) {
    /**
     * Keyed by owner string, with at most one live Caller per owner because start uses
     * putIfAbsent.
     */
    private val callers = ConcurrentHashMap<String, Caller>()
    private val invalidations = AtomicLong()

    init {
        names.forEach { services.registerBase(contract(it)) }
    }

    /**
     * Adds local invalidations to the underlying revision so that invalidate alone changes the
     * value, e.g. revision 5 with 2 invalidations reads 7.
     */
    val revision get() = services.revision + invalidations.get()
    fun invalidate() { invalidations.incrementAndGet() }
    fun hasCatalogProvider(owner: String): Boolean =
        services.provides(owner, setOf("nelkano.library", "nelkano.saves"))

    fun start(
        owner: String,
        granted: () -> Boolean,
        authorize: (String, JSONArray) -> Unit = { _, _ -> },
        native: suspend (String, JSONArray) -> Any?,
    ) {
        // Fails rather than replacing an active Caller, so an owner must be released before it can
        // start again.
        check(callers.putIfAbsent(owner, Caller(granted, authorize, native)) == null) {
            "application-owner-already-active"
        }
    }

    fun release(owner: String) { callers.remove(owner) }

    /**
     * Keeps only the listing entries whose name is one of the catalog names.
     */
    fun list() = services.list().let { value ->
        JSONArray((0 until value.length()).map { value.getJSONObject(it) }.filter { it.getString("name") in names })
    }

    suspend fun call(owner: String, operation: String, args: JSONArray): Any? {
        val caller = checkNotNull(callers[owner]) { "module-revoked" }
        check(caller.granted()) { "module-revoked" }
        caller.authorize(operation, args)
        val service = checkNotNull(service(operation)) { "application-operation-unavailable" }
        if (!services.hasAlterations(service)) {
            val result = ApplicationOperationPipeline.original(operation) { caller.native(operation, args) }
            // Identity comparison catches an owner that was released and started again during the
            // suspended native call, not only one that was removed.
            check(callers[owner] === caller && caller.granted()) { "module-revoked" }
            return result
        }
        // Args are serialized and reparsed so the request carries its own copy.
        val value = JSONObject().put("operation", operation).put("args", JSONArray(args.toString()))
        val parameters = JSONArray().put(service).put("execute").put(value)
            .put(JSONObject().put("version", "1.0.0"))
        // The predicate lets the service layer recheck that this same Caller is still registered
        // and granted.
        val response = services.call(owner, "services.call", parameters) {
            callers[owner] === caller && caller.granted()
        }
        // Only an object with exactly one key, value, is accepted.
        if (response !is JSONObject ||
            response.length() != 1 ||
            !response.has("value")
        ) {
            throw IllegalArgumentException("application-response")
        }
        return response.get("value")
    }

    /**
     * Checks an execute payload against the owner's authorizer without running it, and requires
     * the operation to belong to the named service.
     */
    fun authorizeService(owner: String, name: String, value: JSONObject) {
        val caller = checkNotNull(callers[owner]) { "module-revoked" }
        check(caller.granted()) { "module-revoked" }
        ExtensionJson.keys(value, setOf("operation", "args"))
        val operation = value.getString("operation")
        require(service(operation) == name) { "application-service-operation" }
        caller.authorize(operation, value.getJSONArray("args"))
    }

    suspend fun callHost(
        operation: String,
        args: JSONArray,
        function: suspend (JSONArray) -> Any?,
    ): Any? {
        // Operations outside the catalog, or whose service has no alterations, run the host
        // function directly.
        val service = service(operation) ?: return function(args)
        if (!services.hasAlterations(service)) return function(args)
        // Altered services run through a temporary built-in owner that is released afterwards.
        val owner = "nelkano.application.${UUID.randomUUID()}@builtin"
        services.start(owner)
        // The temporary Caller always counts as granted and rejects an altered request that
        // changes the operation, so only rewritten args are passed on.
        start(owner, { true }) { alteredOperation, alteredArgs ->
            require(alteredOperation == operation) { "application-operation-changed" }
            function(alteredArgs)
        }
        // Release runs in finally so the temporary owner leaves both registries even when the call
        // throws.
        try { return call(owner, operation, args) } finally {
            release(owner)
            services.release(owner)
        }
    }

    suspend fun invokeBase(request: JSONObject): JSONObject {
        require(request.getString("method") == "execute") { "application-method" }
        val value = request.getJSONObject("value")
        ExtensionJson.keys(value, setOf("operation", "args"))
        val operation = value.getString("operation")
        require(service(operation) == request.getString("service")) {
            "application-service-operation"
        }
        val caller = request.getJSONObject("caller")
        // Owner is rebuilt as moduleId@author, the same form that callHost uses for its builtin
        // owner.
        val owner = "${caller.getString("moduleId")}@${caller.getString("author")}"
        val binding = checkNotNull(callers[owner]) { "module-revoked" }
        check(binding.granted()) { "module-revoked" }
        val result = ApplicationOperationPipeline.original(operation) {
            binding.native(operation, value.getJSONArray("args"))
        }
        check(callers[owner] === binding && binding.granted()) { "module-revoked" }
        return JSONObject().put("value", result)
    }

    private class Caller(
        val granted: () -> Boolean,
        val authorize: (String, JSONArray) -> Unit,
        val native: suspend (String, JSONArray) -> Any?,
    )

    companion object {
        val names = ApplicationServiceCatalog.names
        fun service(operation: String) = ApplicationServiceCatalog.service(operation)

        fun contract(name: String): JSONObject {
            require(name in names)
            // The emulation service supplies its own contract, and every other name gets a generic
            // execute method taking operation and args.
            if (name == "nelkano.emulation") return EmulationService.contract()
            val input = JSONObject().put("type", "object").put("additionalProperties", false)
                .put("required", JSONArray(listOf("operation", "args")))
                .put("properties", JSONObject().put("operation", JSONObject().put("type", "string"))
                    .put("args", JSONObject().put("type", "array")))
            return JSONObject().put("name", name).put("version", "1.0.0")
                .put("methods", JSONObject().put("execute", JSONObject()
                    .put("input", input).put("output", JSONObject().put("type", "object"))))
        }
        const val CAPABILITY = "application.replace"
    }
}

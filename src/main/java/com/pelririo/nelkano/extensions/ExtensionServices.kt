/*
 * Keeps a registry of service contracts that modules offer, lets modules replace, decorate or hook
 * those services, and routes a call from one module to a chosen provider. Owners are strings of
 * the form module@author. start gives an owner a fresh generation token, and release drops that
 * token with everything the owner registered, so calls holding the old token fail their later
 * checks. Changes to providers, interceptors, overrides and choices happen under one monitor and
 * bump the revision counter. A services.call picks a provider, runs before-interceptors, walks a
 * chain of decorators, the chosen provider and the base provider through one-shot continuation
 * ids, then runs after-interceptors.
 */
package com.pelririo.nelkano.extensions

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * invoke sends a JSON message to a module id and returns its reply. loadChoices is read once here,
 * and saveChoices receives the whole new choice map.
 */
internal class ExtensionServices(
    private val invoke: suspend (String, JSONObject) -> Any?,
    private val loadChoices: () -> JSONObject = { JSONObject() },
    private val saveChoices: (JSONObject) -> Unit = {}
) {
    // owner is the full module@author string, module is the part before '@', and contract is a
    // detached copy of the registration spec.
    private data class Provider(val owner: String, val module: String, val contract: JSONObject)
    // Priority is a whole number in -10000..10000, and higher wins in both replace selection and
    // decorator ordering.
    private data class Override(val mode: String, val priority: Int)
    private data class Interceptor(val owner: String, val model: JSONObject)
    // A pending continuation. allowed is the liveness check of the step that issued it, and used,
    // guarded by locking this object, limits it to one resume.
    private class Original(
        val provider: Provider,
        val caller: String,
        val allowed: () -> Boolean,
        val invoke: suspend (Any?) -> Any?
    ) { var used = false }

    // Carries the owners whose provider code is running further up a continuation chain, so a
    // nested services.call does not reselect an overriding provider that is already running.
    private class InvokingProviders(val owners: Set<String>) :
        AbstractCoroutineContextElement(InvokingProviders) {
        companion object Key : CoroutineContext.Key<InvokingProviders>
    }

    private val providers = LinkedHashMap<Pair<String, String>, Provider>()
    private val interceptors = LinkedHashMap<Pair<String, String>, Interceptor>()
    private val overrides = LinkedHashMap<Pair<String, String>, Override>()
    // Maps a service name to the owner the user picked for it. The string round trip keeps
    // select's edits off the object that loadChoices returned.
    private val choices = JSONObject(loadChoices().toString())
    // Each start stores a new Any(), so an === comparison detects a release followed by a restart
    // under the same owner key.
    private val generations = ConcurrentHashMap<String, Any>()
    private val monitor = Any()
    private val alterations = AtomicLong()
    // Continuation id to pending step. An entry lives only while the issuing provider invocation
    // runs, or until release drops it.
    private val originals = ConcurrentHashMap<String, Original>()

    val revision: Long get() = alterations.get()

    fun start(owner: String) { generations[owner] = Any() }

    fun registerBase(contract: JSONObject) {
        // putIfAbsent keeps an existing base token, so calls in flight against the base are not
        // revoked.
        generations.putIfAbsent(BASE_OWNER, Any())
        // Uses the normal register path with a grant that always passes, blocking this thread
        // until it completes.
        runBlocking { call(BASE_OWNER, "services.register", JSONArray().put(contract)) { true } }
    }

    // True when a call to name can differ from plain base behaviour: a chosen non-base provider,
    // any override, or any interceptor for it.
    fun hasAlterations(name: String): Boolean = synchronized(monitor) {
        providers.values.any { it.owner != BASE_OWNER
            && it.contract.getString("name") == name && choices.optString(name) == it.owner }
            || overrides.keys.any { it.second == name }
            || interceptors.values.any { it.model.getString("name") == name }
    }

    fun list(name: String? = null) = synchronized(monitor) {
        // Sorting on name:owner gives a stable order, e.g. pdf:a@x before pdf:b@y.
        val candidates = providers.values.filter { name == null || it.contract.getString("name") == name }.sortedBy { "${it.contract.getString("name")}:${it.owner}" }
        org.json.JSONArray(candidates.map { summary(it) })
    }

    fun provides(owner: String, names: Set<String>) = synchronized(monitor) {
        providers.values.any { it.owner == owner && names.contains(it.contract.getString("name")) }
    }

    fun choices() = synchronized(monitor) {
        org.json.JSONArray(providers.values.sortedBy { "${it.contract.getString("name")}:${it.owner}" }.map {
            // These are the list entries without their methods, which leaves the selected flag,
            // choice and override fields.
            summary(it).apply { remove("methods") }
        })
    }

    fun release(owner: String): Unit = synchronized(monitor) {
        // The revision is checked before removal, since afterwards nothing is left to detect.
        if (providers.keys.any { it.first == owner } || interceptors.keys.any { it.first == owner }) alterations.incrementAndGet()
        // The generation is removed first, so token comparisons in calls still running for this
        // owner fail.
        generations.remove(owner)
        providers.entries.removeAll { it.value.owner == owner }
        interceptors.entries.removeAll { it.value.owner == owner }
        overrides.keys.removeAll { it.first == owner }
        // Drops continuations this owner issued as a provider, and those that belong to calls it
        // started.
        originals.entries.removeAll { it.value.provider.owner == owner || it.value.caller == owner }
    }

    suspend fun call(owner: String, method: String, args: org.json.JSONArray, granted: () -> Boolean): Any? {
        if (!granted() || !generations.containsKey(owner)) error("module-revoked")
        // Every owner already running provider code in this chain, plus the caller.
        val active = coroutineContext[InvokingProviders]?.owners.orEmpty() + owner
        return when (method) {
            "services.register" -> synchronized(monitor) {
                require(args.length() == 1); val spec = JSONObject(args.getJSONObject(0).toString())
                // The 96 KiB cap is measured on the UTF-8 bytes of the serialized contract.
                require(spec.toString().toByteArray(Charsets.UTF_8).size <= 96 * 1024) { "service-contract-size" }
                ExtensionJson.keys(spec, setOf("name", "version", "methods")); ExtensionJson.name(spec.getString("name")); ExtensionJson.version(spec.getString("version"))
                val methodsValue = spec.getJSONObject("methods"); require(methodsValue.length() in 1..32) { "service-method-limit" }
                methodsValue.keys().forEach { name ->
                    ExtensionJson.name(name); methodsValue.getJSONObject(name).also {
                        ExtensionJson.keys(it, setOf("input", "output")); ExtensionJson.schema(it.getJSONObject("input")); ExtensionJson.schema(it.getJSONObject("output"))
                    }
                }
                // The major version is the text before the first dot, e.g. 2 for 2.4.1. Providers
                // of the same service and major must declare identical methods.
                val serviceName = spec.getString("name"); val major = spec.getString("version").substringBefore('.')
                providers.values.filter { it.contract.getString("name") == serviceName && it.contract.getString("version").substringBefore('.') == major }
                    .forEach { require(ExtensionJson.same(it.contract.getJSONObject("methods"), methodsValue)) { "service-contract-conflict" } }
                val key = owner to serviceName
                // The cap does not block re-registering an existing key. The grant and generation
                // are checked again just before the write.
                require(providers.size < 256 || providers.containsKey(key)) { "service-provider-limit" }; check(granted() && generations.containsKey(owner)) { "module-revoked" }
                // Re-registering clears any override this owner held for the service.
                providers[key] = Provider(owner, owner.substringBefore('@'), spec); alterations.incrementAndGet(); overrides.remove(key); summary(providers.getValue(key))
            }
            "services.unregister" -> synchronized(monitor) { require(args.length() == 1); val key = owner to args.getString(0); overrides.remove(key); providers.remove(key) != null && alterations.incrementAndGet().let { true } }
            "services.list" -> synchronized(monitor) { require(args.length() in 1..2); val name = args.optString(0).takeUnless { args.isNull(0) }
                // A null first argument lists every service. The optional second argument holds
                // paging options.
                val all = providers.values.filter { name == null || it.contract.getString("name") == name }.sortedBy { "${it.contract.getString("name")}:${it.owner}" }.map { summary(it) }
                ExtensionJson.page(all, if (args.length() == 2) args.getJSONObject(1) else JSONObject()) }
            "services.override" -> { require(args.length() == 3); val name = args.getString(0); val mode = args.getString(1)
                require(mode in setOf("replace", "decorate")) { "service-override-mode" }; val priority = args.get(2) as? Number
                // Whole numbers only: 5 and 5.0 pass, but 5.5 fails because 5.5 % 1.0 is 0.5.
                require(priority != null && priority.toDouble() % 1.0 == 0.0 && priority.toDouble() in -10_000.0..10_000.0) { "service-override-priority" }
                // An override needs a base provider for the service. The caller registers a copy
                // of the base contract, which also clears its earlier override.
                val native = synchronized(monitor) { providers[BASE_OWNER to name]?.contract?.let { JSONObject(it.toString()) } } ?: error("service-native-unavailable")
                call(owner, "services.register", JSONArray().put(native), granted)
                // The monitor was released during registration, so the checks are repeated before
                // the override is stored.
                synchronized(monitor) {
                    check(granted() && generations.containsKey(owner)) { "module-revoked" }
                    overrides[owner to name] = Override(mode, priority.toInt()); alterations.incrementAndGet()
                }; true }
            "services.original" -> { require(args.length() == 2); val id = args.getString(0)
                // Only the provider that received the continuation may resume it. An id already
                // removed yields service-original-expired.
                val original = originals[id] ?: error("service-original-expired"); require(original.provider.owner == owner) { "service-original-owner" }
                // Check-and-set of used is atomic, so two concurrent resumes cannot both proceed.
                synchronized(original) {
                    check(!original.used) { "service-original-already-called" }
                    check(granted() && original.allowed()) { "module-revoked" }
                    original.used = true
                }
                // The next step runs outside the lock, and liveness is checked again before its
                // value returns.
                original.invoke(args.get(1)).also { check(granted() && original.allowed()) { "module-revoked" } }
            }
            "services.intercept" -> synchronized(monitor) {
                require(args.length() == 1); val spec = JSONObject(args.getJSONObject(0).toString()); ExtensionJson.keys(spec, setOf("id", "name", "method", "phase"), setOf("order"))
                listOf("id", "name", "method").forEach { ExtensionJson.name(spec.getString(it)) }
                require(spec.getString("phase") in setOf("before", "after"))
                if (spec.has("order")) require(spec.get("order") is Number && spec.getDouble("order") % 1.0 == 0.0 && spec.getDouble("order") in -10_000.0..10_000.0)
                // The limits are 128 interceptors in total and 32 per owner. Replacing an existing
                // id passes even at these limits.
                val key = owner to spec.getString("id"); require(interceptors.size < 128 || interceptors.containsKey(key)) { "service-interceptor-limit" }
                require(interceptors.keys.count { it.first == owner } < 32 || interceptors.containsKey(key)) { "service-interceptor-limit" }
                check(granted() && generations.containsKey(owner)) { "module-revoked" }
                interceptors[key] = Interceptor(owner, spec); alterations.incrementAndGet(); true
            }
            "services.removeInterceptor" -> synchronized(monitor) { require(args.length() == 1); interceptors.remove(owner to args.getString(0)) != null && alterations.incrementAndGet().let { true } }
            "services.call" -> {
                // The arguments are service name, method, input value and options, which may name
                // a provider module, a version and an author.
                require(args.length() == 4); val name = args.getString(0); val serviceMethod = args.getString(1); val options = args.getJSONObject(3)
                ExtensionJson.keys(options, emptySet(), setOf("provider", "version", "author")); ExtensionJson.name(name); ExtensionJson.name(serviceMethod)
                val (provider, generation) = synchronized(monitor) {
                    val requestedProvider = options.optString("provider"); val selected = choices.optString(name)
                    val found = providers.values.filter { it.contract.getString("name") == name }.let { base ->
                        if (requestedProvider.isEmpty()) {
                            // With no explicit provider, an active owner holding an override is
                            // skipped, so a replacing provider calling its own service reaches the
                            // next candidate.
                            base.filter { provider -> provider.owner !in active || overrides[provider.owner to name] == null }
                        } else {
                            base
                        }
                    }.let { base ->
                        if (requestedProvider.isNotEmpty()) base.filter { it.module == requestedProvider } else base
                    }.let { base ->
                        val version = options.optString("version").also {
                            if (it.isNotEmpty()) { ExtensionJson.version(it) }
                        }; base.filter { version.isEmpty() || ExtensionJson.compatible(it.contract.getString("version"), version) }
                    }.let { base ->
                        val author = options.optString("author"); base.filter { author.isEmpty() || it.owner.substringAfter('@') == author }
                    }
                    // Preference is the stored choice, then the top replace override, then the
                    // base owner, then a sole provider. E.g. a@x and b@y with no choice or
                    // overrides fail with service-provider-choice-required.
                    val chosen = found.firstOrNull { it.owner == selected } ?: found.automatic() ?: found.firstOrNull { it.owner == BASE_OWNER } ?: found.singleOrNull()
                        ?: error(if (found.isEmpty()) "service-unavailable" else "service-provider-choice-required")
                    // The chosen owner's token is captured to detect a release or restart during
                    // the call.
                    val token = generations[chosen.owner] ?: error("service-unavailable")
                    chosen to token
                }
                val function = provider.contract.getJSONObject("methods").optJSONObject(serviceMethod) ?: error("service-method-unavailable")
                // The raw input is validated before interceptors, and each interceptor result is
                // validated again inside intercept.
                ExtensionJson.accepts(function.getJSONObject("input"), args.get(2))
                // For reader@alice this reports moduleId reader and author alice.
                val callerProvider = JSONObject().put("moduleId", owner.substringBefore('@')).put("author", owner.substringAfter('@'))
                // A call is unmanaged when the user chose the base owner or the options name the
                // module part of BASE_OWNER. Such calls skip interceptors and decorators.
                val unmanaged = synchronized(monitor) { choices.optString(name) == BASE_OWNER } || options.optString("provider") == "nelkano.base"
                val input = if (unmanaged) args.get(2) else intercept(owner, name, serviceMethod, "before", args.get(2), function.getJSONObject("input"), callerProvider, granted)
                // Before-interceptors may take time, so the chosen provider's token is compared
                // again before dispatch.
                check(granted() && generations[provider.owner] === generation) { "module-revoked" }
                // The base provider is the chain's final fallback, but only if its contract has
                // this method.
                val base = synchronized(monitor) { providers[BASE_OWNER to name]?.takeIf { it.contract.getJSONObject("methods").has(serviceMethod) } }
                val decorators = synchronized(monitor) {
                    if (unmanaged) emptyList() else if (options.optString("provider").isEmpty()) providers.values
                        .filter { it.owner !in active && it !== provider && it.contract.getString("name") == name && overrides[it.owner to name]?.mode == "decorate" }
                        .sortedWith(compareByDescending<Provider> { overrides[it.owner to name]!!.priority }.thenBy { it.owner }) else emptyList()
                }
                // E.g. decorators D1 at priority 5 and D2 at priority 1 with chosen P run D1, D2,
                // P, then the base provider if P is not the base.
                val planned = decorators + provider
                val callerToken = generations[owner]
                // Captured so that later continuations still run under the original caller and are
                // cancelled with its Job.
                val callerContext = coroutineContext
                val callerJob = callerContext[Job]
                suspend fun call(index: Int, value: Any?): Any? {
                    // index equal to planned.size selects the base fallback.
                    val target = if (index < planned.size) planned[index] else base ?: error("service-native-unavailable")
                    val targetToken = generations[target.owner] ?: error("service-provider-revoked")
                    // The step stays live while the caller's job is active, the grant holds, both
                    // tokens are unchanged and the target is still the registered provider object.
                    fun current() = (callerJob == null || callerJob.isActive) && granted() && generations[owner] === callerToken
                        && generations[target.owner] === targetToken
                        && synchronized(monitor) { providers[target.owner to name] === target }
                    if (!current()) error("service-provider-revoked")
                    val invocation = JSONObject().put("service", name).put("method", serviceMethod).put("value", value).put("caller", callerProvider)
                        .put("provider", JSONObject().put("moduleId", target.module).put("author", target.owner.substringAfter('@')))
                    var continuation: String? = null
                    // Each decorator, and a non-native chosen provider, may pass the call on to the next provider in line
                    if (index < planned.lastIndex || index == planned.lastIndex && target.owner != BASE_OWNER && base != null) {
                        // The target resumes the chain by passing this id to services.original.
                        continuation = UUID.randomUUID().toString()
                        // The nested step adds this target to the active owners, so its own nested
                        // services.call skips it as an override.
                        val activeOwners = (coroutineContext[InvokingProviders]?.owners.orEmpty() + target.owner)
                        originals[continuation] = Original(target, owner, ::current) { nextValue ->
                            withContext(callerContext + InvokingProviders(activeOwners)) { call(index + 1, nextValue) }
                        }
                        invocation.put("continuation", continuation)
                    }
                    return try {
                        // Delivery uses the target's module id, not its full owner string.
                        invoke(target.module, invocation)
                    } finally { continuation?.let(originals::remove) }.also {
                        // Each step's reply is revalidated against the output schema before it
                        // reaches the previous decorator.
                        check(current()) { "service-provider-revoked" }
                        ExtensionJson.accepts(function.getJSONObject("output"), it ?: JSONObject.NULL)
                    }
                }
                val output = call(0, input)
                check(granted() && generations[provider.owner] === generation && synchronized(monitor) { providers[provider.owner to name] === provider }) { "service-provider-revoked" }
                ExtensionJson.accepts(function.getJSONObject("output"), output ?: JSONObject.NULL)
                // After-interceptors may rewrite the validated output, while unmanaged calls
                // return it unchanged.
                if (unmanaged) output else intercept(owner, name, serviceMethod, "after", output, function.getJSONObject("output"), callerProvider, granted)
            }
            else -> error("unknown-service-operation")
        }
    }

    private suspend fun intercept(declaredOwner: String, name: String, serviceMethod: String, phase: String,
        initialValue: Any?, schema: JSONObject, caller: JSONObject, granted: () -> Boolean): Any? {
        // Interceptors owned by the caller are skipped. The rest sort by order (missing counts as
        // 0), then owner, then id.
        val active = synchronized(monitor) { interceptors.values
            .filter { it.owner != declaredOwner && it.model.getString("name") == name && it.model.getString("method") == serviceMethod && it.model.getString("phase") == phase }
            .sortedWith(compareBy({ it.model.optInt("order", 0) }, { it.owner }, { it.model.getString("id") })) }
        var value = initialValue
        for (interceptor in active) {
            // An interceptor whose owner has no live token is skipped rather than failing the
            // call.
            val generation = generations[interceptor.owner] ?: continue
            check(granted()) { "module-revoked" }
            val message = JSONObject().put("service", name).put("method", serviceMethod).put("phase", phase)
                .put("hookId", interceptor.model.getString("id")).put("value", value).put("caller", caller).put("provider", JSONObject()
                    .put("moduleId", interceptor.owner.substringBefore('@')).put("author", interceptor.owner.substringAfter('@')))
            // Each reply becomes the value passed to the next interceptor.
            value = invoke(interceptor.owner.substringBefore('@'), message)
            check(granted() && generations[interceptor.owner] === generation && synchronized(monitor)
                { interceptors[interceptor.owner to interceptor.model.getString("id")] === interceptor }) { "service-interceptor-revoked" }
            ExtensionJson.accepts(schema, value ?: JSONObject.NULL)
        }
        return value
    }

    // Among providers with a replace override, takes the highest priority, breaking ties by owner
    // string. It returns null if none has one, and both callers hold the monitor.
    private fun List<Provider>.automatic() = filter {
        overrides[it.owner to it.contract.getString("name")]?.mode == "replace"
    }.sortedWith(compareByDescending<Provider> { overrides[it.owner to it.contract.getString("name")]!!.priority }.thenBy { it.owner })
        .firstOrNull()

    fun select(name: String, owner: String?) = synchronized(monitor) {
        ExtensionJson.name(name)
        // A chosen owner must already provide this service, and a null owner clears the choice.
        require(owner == null || providers.containsKey(owner to name)) { "service-provider-unavailable" }
        val replacement = JSONObject(choices.toString())
        if (owner == null) replacement.remove(name) else replacement.put(name, owner)
        // Saved before the in-memory choices change, so a throwing save leaves the current choice
        // intact.
        saveChoices(replacement)
        if (owner == null) choices.remove(name) else choices.put(name, owner)
        alterations.incrementAndGet()
    }

    // Adds to a contract copy the module, the author, whether the choice rules pick this provider,
    // and the stored choice or null.
    private fun summary(provider: Provider) = org.json.JSONObject(provider.contract.toString()).put("provider", provider.module)
        .put("author", provider.owner.substringAfter('@')).put("selected",
            provider === providers.values.filter { it.contract.getString("name") == provider.contract.getString("name") }.let { family ->
                family.firstOrNull { it.owner == choices.optString(provider.contract.getString("name")) }
                    ?: family.automatic() ?: family.firstOrNull { it.owner == BASE_OWNER } ?: family.singleOrNull()
            }).put("choice", choices.opt(provider.contract.getString("name")) ?: JSONObject.NULL).also {
                // Mode and priority appear only for providers that hold an override.
                overrides[provider.owner to provider.contract.getString("name")]?.let { override ->
                    it.put("mode", override.mode).put("priority", override.priority)
                }
            }

    companion object { const val BASE_OWNER = "nelkano.base@builtin" }
}

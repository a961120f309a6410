/*
 * Keeps a registry of platform-specific components for each owner, loads each component's code on
 * its first invocation, and shuts the components down when the owner is released. start must run
 * first: it records the manifest entries for this platform, the owner's file bytes, a permission
 * check and a host callback. call then either lists those entries or invokes a method on one
 * component. release removes the owner and closes what was loaded. Code is stored under root/code,
 * named by its SHA-256 digest, and each component's data directory sits under root/data, keyed by
 * a digest of the owner. All reads and writes of an owner's loaded and loading collections happen
 * while holding that owner's state monitor.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.sdk.components.ComponentContext
import com.pelririo.nelkano.sdk.components.ModuleComponent
import java.io.File
import java.io.FileOutputStream
import java.net.URLClassLoader
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * loader turns a stored code file and an entry-point class name into a Loaded, and it defaults to
 * loadJvm.
 */
internal class CompiledComponents(
    private val root: File,
    internal val platform: String,
    internal val platformContext: Any? = null,
    private val loader: (File, String) -> Loaded = ::loadJvm,
) {
    /**
     * release runs after component.close whenever a component is discarded, and the default does
     * nothing.
     */
    internal class Loaded(val component: ModuleComponent, val release: () -> Unit = {})

    private class Owner(
        val entries: List<ComponentManifest.Entry>,
        val files: Map<String, ByteArray>,
        val granted: () -> Boolean,
        val host: (String, String) -> String,
    ) {
        // Insertion order matters here, because release closes the components in the reverse of
        // their load order.
        val loaded = LinkedHashMap<String, Loaded>()
        // Holds the ids that are being created right now. The monitor is reentrant, so only the
        // same thread can come back to an id while it is still listed, and that second attempt
        // fails with component-call-cycle.
        val loading = linkedSetOf<String>()

        // release clears this flag before it takes the monitor, so alive() checks on other threads
        // see the revocation without waiting for the lock.
        @Volatile
        var active = true
    }

    private val owners = ConcurrentHashMap<String, Owner>()

    fun start(
        owner: String,
        manifest: JSONObject,
        files: Map<String, ByteArray>,
        granted: () -> Boolean,
        host: (String, String) -> String,
    ) {
        val entries = ComponentManifest.entries(manifest).filter { it.platform == platform }
        // A second start for the same owner, without a release in between, throws instead of
        // replacing the existing state.
        if (owners.putIfAbsent(owner, Owner(entries, files, granted, host)) != null)
            error("components-already-active")
    }

    fun call(owner: String, method: String, args: JSONArray): Any {
        val state = owners[owner] ?: error("module-revoked")
        // The identity check makes a context that was handed out before a release report dead,
        // even if the owner is later started again.
        fun alive() = state.active && state.granted() && owners[owner] === state
        check(alive()) { "module-revoked" }
        if (method == "components.list") {
            require(args.length() == 0)
            return JSONArray(state.entries.map {
                JSONObject()
                    .put("id", it.id)
                    .put("platform", it.platform)
                    .put("apiVersion", 1)
                    .put("trusted", true)
            })
        }
        require(method == "components.invoke" && args.length() == 3) { "component-operation" }
        val id = args.getString(0)
        val componentMethod = args.getString(1)
        require(componentMethod.matches(Regex("[a-zA-Z][a-zA-Z0-9_.-]{0,127}"))) { "component-method" }
        // An absent id and a duplicated id both end up as component-unavailable.
        val entry = state.entries.singleOrNull { it.id == id } ?: error("component-unavailable")
        val loaded = synchronized(state) {
            check(alive()) { "module-revoked" }
            state.loaded[id] ?: run {
            check(state.loading.add(id)) { "component-call-cycle" }
            var created: Loaded? = null
            try {
                val bytes = state.files[entry.path] ?: error("component-file-missing")
                require(bytes.size in 1..8 * 1024 * 1024) { "component-size" }
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) }
                // Identical code from any owner shares one file. For example, path lib/x.jar
                // becomes code/<64 hex digits>.jar.
                val target = File(root, "code/$digest.${entry.path.substringAfterLast('.')}")
                target.parentFile.mkdirs()
                if (!target.exists()) {
                    // The bytes go to a uniquely named temp file that is then renamed, so the
                    // target only ever appears complete. If the rename fails but the target
                    // already exists as a file, that existing copy is accepted.
                    val partial = File(target.parentFile, "$digest-${UUID.randomUUID()}.tmp")
                    try {
                        partial.outputStream().use {
                            check(partial.setReadOnly())
                            it.write(bytes)
                        }
                        if (!partial.renameTo(target) && !target.isFile) {
                            error("component-code-publication")
                        }
                    } finally {
                        if (partial.exists()) {
                            partial.setWritable(true)
                            partial.delete()
                        }
                    }
                }
                // The file is read back and compared, because the target may have existed
                // beforehand and its contents have to match.
                require(target.isFile && target.readBytes().contentEquals(bytes)) { "component-code-integrity" }
                check(target.setReadOnly())
                val holder = MessageDigest.getInstance("SHA-256")
                    .digest(owner.toByteArray())
                    .joinToString("") { "%02x".format(it) }
                val data = File(root, "data/$holder/$id").also { it.mkdirs() }
                // created is set before start runs, so the catch block can close and release a
                // component that failed part-way.
                val loadedComponent = loader(target, entry.entryPoint).also { created = it }
                val identity = owner
                loadedComponent.component.start(object : ComponentContext {
                    override val owner = identity
                    override val platform = this@CompiledComponents.platform
                    override val platformContext
                        get() = this@CompiledComponents.platformContext.also {
                            check(alive())
                        }
                    override val dataDirectory
                        get() = data.also { check(alive()) }
                    // Every getter on the context checks alive() again at each access, not only
                    // once at creation.
                    override val isActive get() = alive()

                    override fun readResource(path: String): ByteArray {
                        check(isActive)
                        return state.files[path]?.copyOf() ?: error("component-resource-unavailable")
                    }

                    override fun callHost(method: String, argumentsJson: String): String {
                        check(isActive) { "module-revoked" }
                        require(argumentsJson.toByteArray().size <= 128 * 1024)
                        // The JSON is parsed only to reject text that is not an array, and the
                        // parsed result is discarded.
                        JSONArray(argumentsJson)
                        val raw = state.host(method, argumentsJson)
                        // Revocation can happen while the host call is running, so the result is
                        // only returned if the module is still active.
                        check(isActive) { "module-revoked" }
                        return raw
                    }
                })
                // release can clear active without holding the monitor while start is running.
                check(alive()) { "module-revoked" }
                state.loaded[id] = loadedComponent
                loadedComponent
            } catch (error: Throwable) {
                try {
                    created?.let {
                        runCatching { it.component.close() }
                        runCatching { it.release() }
                    }
                } finally {
                    state.loading.remove(id)
                }
                throw error
            }.also { state.loading.remove(id) }
            }
        }
        // Serialize the argument inside an array, then strip the enclosing brackets to get its raw JSON form
        val rawArgument = JSONArray().put(args.get(2)).toString().let { it.substring(1, it.length - 1) }
        val raw = synchronized(state) {
            check(alive()) { "module-revoked" }
            // Invocations are serialized on the same monitor as loading, so an owner's components
            // never run concurrently with one another. A null result throws component-result-json.
            loaded.component.invoke(componentMethod, rawArgument) ?: error("component-result-json")
        }
        require(raw.toByteArray().size <= 128 * 1024) { "component-result-size" }
        check(alive()) { "module-revoked" }
        // The strict parse only validates the text. The tokener then builds the org.json value,
        // and nextClean returning 0 means the input has ended, so trailing content is rejected.
        Json.parseToJsonElement(raw)
        return JSONTokener(raw).let { it.nextValue().also { _ -> require(it.nextClean() == 0.toChar()) { "component-result-json" } } }
    }

    fun release(owner: String) {
        // Removing the owner first means new calls fail with module-revoked, while the close calls
        // run outside the monitor.
        val state = owners.remove(owner) ?: return
        state.active = false
        synchronized(state) {
            val loaded = state.loaded.values.toList()
            state.loaded.clear()
            loaded
        }.asReversed().forEach {
            runCatching { it.component.close() }
            runCatching { it.release() }
        }
    }

    companion object {
        private fun loadJvm(file: File, entry: String): Loaded {
            // The parent is the loader of ModuleComponent, so the loaded class and this code see
            // the same interface type.
            val loader = URLClassLoader(arrayOf(file.toURI().toURL()), ModuleComponent::class.java.classLoader)
            try {
                val type = loader.loadClass(entry)
                // The identity check requires the entry class to come from the file itself, not
                // from the parent loader.
                require(type.classLoader === loader && ModuleComponent::class.java.isAssignableFrom(type)) { "component-entry-type" }
                val component = type.getConstructor().newInstance() as ModuleComponent
                return Loaded(component) { loader.close() }
            } catch (error: Throwable) {
                loader.close()
                throw error
            }
        }
    }
}

// STAND-IN (test only) for the JNI library nelkano_quickjs, on quickjs-kt (see the class comment).
package com.pelririo.nelkano.extensions.runtime.android

import com.dokar.quickjs.ModuleContent
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.moduleLoader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the JNI library nelkano_quickjs (not in the tree), as a Robolectric shadow of
 * [QuickJs]: each handle is a QuickJS engine from quickjs-kt with the global `__nativeHost(method,
 * json)` calling [RuntimeSession.host], ES module imports served by [RuntimeSession.source], and
 * the pending promise jobs run inside each eval. The completion value comes back as text: a
 * string as it is, undefined or null as "undefined", anything else as its JSON or "function".
 */
@Implements(QuickJs::class)
class ShadowQuickJs {
    private class Engine(val js: com.dokar.quickjs.QuickJs, val dispatcher: ExecutorCoroutineDispatcher)

    @Implementation
    fun create(owner: RuntimeSession): Long {
        val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        val js = runBlocking(dispatcher) {
            com.dokar.quickjs.QuickJs.create(dispatcher, moduleLoader { load { name -> ModuleContent.Source(owner.source(name)) } })
        }
        js.defineBinding("__nativeHost", FunctionBinding<String> { args -> owner.host(args[0] as String, args[1] as String) })
        val handle = handles.incrementAndGet()
        engines[handle] = Engine(js, dispatcher)
        return handle
    }

    @Implementation
    fun eval(handle: Long, script: String, module: Boolean): String {
        val engine = checkNotNull(engines[handle]) { "quickjs-handle" }
        return runBlocking(engine.dispatcher) {
            if (module) {
                engine.js.evaluate<Any?>(script, "entry.mjs", true)
                "undefined"
            } else {
                // A script that is one expression is evaluated as the value of a global and read
                // back as text. Any other script (declarations, several statements) fails to parse
                // that way without running, and then runs as a global script of its own, so its
                // top-level declarations stay visible to later evals; its completion is "undefined".
                try {
                    engine.js.evaluate<Any?>(
                        "globalThis.__completion = (\n$script\n);" +
                            "typeof __completion === 'string' ? __completion : __completion === undefined || __completion === null ? 'undefined' :" +
                            " typeof __completion === 'function' ? 'function' : JSON.stringify(__completion)",
                        "eval.js",
                        false,
                    ) as String
                } catch (error: com.dokar.quickjs.QuickJsException) {
                    if (error.message?.contains("SyntaxError") != true) throw error
                    engine.js.evaluate<Any?>("$script\n;undefined", "script.js", false)
                    "undefined"
                }
            }
        }
    }

    @Implementation
    fun destroy(handle: Long) {
        val engine = engines.remove(handle) ?: return
        runBlocking(engine.dispatcher) { engine.js.close() }
        engine.dispatcher.close()
    }

    companion object {
        private val handles = AtomicLong()
        private val engines = ConcurrentHashMap<Long, Engine>()
    }
}

package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Runs dependent module initializations as soon as their providers are ready, in parallel where the dependency
 * graph allows; a failing initialization cancels the whole startup.
 */
internal suspend fun <T> initializeModules(
    ordered: List<T>,
    identity: (T) -> String,
    providers: (T) -> List<String>,
    initialize: suspend (T) -> Unit,
): Unit = coroutineScope {
    val tasks = LinkedHashMap<String, Deferred<Unit>>()
    ordered.forEach { module ->
        val dependencies = providers(module).mapNotNull(tasks::get)
        // A duplicate identity replaces the earlier entry for later lookups, but the earlier task
        // still runs in the scope.
        tasks[identity(module)] = async {
            dependencies.forEach { it.await() }
            initialize(module)
        }
    }
    // The scope also waits for replaced tasks; any failure cancels the siblings.
    tasks.values.awaitAll()
}

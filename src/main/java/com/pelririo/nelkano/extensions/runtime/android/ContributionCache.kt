/*
 * Caches value lists per context and module, keeping at most limit contexts, evicting the one
 * written longest ago. Each module has a generation counter: put stamps an entry with the current
 * one and invalidate bumps it. A bump makes fresh false without dropping the stale values, which
 * values and snapshot still return.
 */
package com.pelririo.nelkano.extensions.runtime.android

class ContributionCache<K, V>(private val limit: Int = 64) {
    private data class Entry<V>(val generation: Long, val values: List<V>)
    private val generations = mutableMapOf<String, Long>()
    private val contexts = linkedMapOf<K, MutableMap<String, Entry<V>>>()

    @Synchronized fun values(context: K, active: Set<String>) =
        contexts[context]?.filterKeys { it in active }?.values?.flatMap(Entry<V>::values).orEmpty()

    @Synchronized fun fresh(context: K, module: String) =
        contexts[context]?.get(module)?.generation == (generations[module] ?: 0L)

    @Synchronized fun ready(context: K, active: Set<String>) = active.all { fresh(context, it) }

    @Synchronized fun snapshot(context: K, active: Set<String>): Pair<List<V>, Set<String>> {
        val entries = contexts[context]?.filterKeys { it in active }.orEmpty()
        return entries.values.flatMap(Entry<V>::values) to entries.keys
    }

    @Synchronized fun put(context: K, module: String, values: List<V>) {
        // Removing and reinserting moves the context to the end, so the loop below evicts the
        // least recently written context first.
        val current = contexts.remove(context) ?: mutableMapOf()
        current[module] = Entry(generations[module] ?: 0L, values.toList())
        contexts[context] = current
        while (contexts.size > limit) contexts.remove(contexts.keys.first())
    }

    @Synchronized fun invalidate(modules: Set<String>) {
        modules.forEach { generations[it] = (generations[it] ?: 0L) + 1 }
    }

    @Synchronized fun remove(module: String) {
        invalidate(setOf(module))
        contexts.values.forEach { it.remove(module) }
    }
}

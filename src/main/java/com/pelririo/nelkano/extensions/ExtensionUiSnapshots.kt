/*
 * Keeps kotlinx JSON copies of the resolved targets, mounts and opened page from ExtensionPages,
 * converting each org.json result by reparsing its text. Every public method is synchronized and
 * calls refresh first, which wipes all caches when renderRevision changes. The caches then answer
 * until the next revision change.
 */
package com.pelririo.nelkano.extensions

import java.util.LinkedHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

/** Adapts the JSONObject-first runtime boundary to kotlinx UI snapshots with bounded, revisioned caches. */
class ExtensionUiSnapshots(
    private val pages: ExtensionPages,
    private val maxTargets: Int = 256,
) {
    private data class Resolved(
        val base: JsonObject,
        val value: JsonObject,
        val targetToken: Any?,
    )

    init {
        require(maxTargets in 1..2048)
    }

    /**
     * -1 makes the first refresh reset state unless renderRevision itself returns -1, and in that
     * case the caches are already empty.
     */
    private var revision = -1L
    private var pageKnown = false
    private var openedPage: JsonObject? = null
    /**
     * Access order (true) moves entries to the end on get, so the iterator's first entry is the
     * least recently used.
     */
    private val resolved = LinkedHashMap<String, Resolved>(16, 0.75f, true)
    private val mounted = LinkedHashMap<String, JsonArray>(16, 0.75f, true)

    private fun refresh() {
        val next = pages.renderRevision()
        if (next != revision) {
            resolved.clear()
            mounted.clear()
            pageKnown = false
            openedPage = null
            revision = next
        }
    }

    private fun <T> LinkedHashMap<String, T>.trim() {
        // Removes just one entry, which is enough because trim runs after every single insertion.
        if (size <= maxTargets) return
        val iterator = iterator()
        iterator.next()
        iterator.remove()
    }

    @Synchronized
    fun resolve(target: String, base: JsonObject): JsonObject {
        refresh()
        // A hit counts only if base is equal and pages still reports the stored target token as
        // registered; otherwise the target is resolved again.
        resolved[target]?.takeIf {
            it.base == base && pages.hasTargetRegistration(target, it.targetToken)
        }?.let { return it.value }
        val baseCopy = Json.parseToJsonElement(base.toString()).jsonObject
        val snapshot = pages.resolveSnapshot(target, JSONObject(baseCopy.toString()))
        val value = Json.parseToJsonElement(snapshot.value.toString()).jsonObject
        resolved[target] = Resolved(baseCopy, value, snapshot.targetToken)
        resolved.trim()
        return value
    }

    @Synchronized
    fun mounts(target: String): JsonArray {
        refresh()
        mounted[target]?.let { return it }
        val value = Json.parseToJsonElement(pages.mounts(target).toString()).jsonArray
        mounted[target] = value
        mounted.trim()
        return value
    }

    @Synchronized
    fun page(): JsonObject? {
        refresh()
        // pageKnown tells a cached null page apart from one not yet loaded, so a null result is
        // not fetched again within the same revision.
        if (!pageKnown) {
            openedPage = pages.page()?.let { Json.parseToJsonElement(it.toString()).jsonObject }
            pageKnown = true
        }
        return openedPage
    }
}

/*
 * On each pass, queued task, connection and module events are drained for every running package
 * whose capabilities allow them, and each event goes to the module through owner.extensionEvent.
 * After that, throttled game-mod and per-session tick calls run through owner.checkedCall. All
 * shared state lives on the owner, and the package and subscription maps are read from toMap
 * snapshots. Every event source gets a predicate that stays true only while the module's grant is
 * the same object read at the start and the module is not in revokedGameMod.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.RuntimeUnavailable
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

/**
 * Background runtime polling loop owned by AndroidExtensionOwner.
 *
 * Order: tasks/connections/moduleEvents, GameMod realtime tick,
 * then synthetic runtime interval ticks.
 */
internal class RuntimeTickLoop(private val owner: AndroidExtensionOwner) {
    suspend operator fun invoke() {
        // Iterates over a snapshot, so packages added or removed by a handler during this pass do
        // not change the loop.
        for ((id, module) in owner.packages.toMap()) {
            if (!owner.runtimes.containsKey(id) || !module.capabilities.contains("runtime.tasks")) continue
            // A module with no grant entry is skipped, and the captured grant is compared by
            // identity, so a replaced grant object fails the predicate even if it holds equal
            // values.
            val revisionAtStart = owner.grants[id] ?: continue
            for (event in owner.tasks.events(owner.storageOwner(module), false, false) {
                owner.grants[id] === revisionAtStart && id !in owner.revokedGameMod
            }) {
                runCatching {
                    owner.extensionEvent(id, event.toString())
                    // A task is acknowledged with a null error only after extensionEvent returns;
                    // the failure branch acknowledges it with the error message, or "task-failed"
                    // when there is none.
                    owner.tasks.acknowledge(owner.storageOwner(module), event.getString("id"), event.getLong("revision"), null)
                }.onFailure { item ->
                    if (item is CancellationException) throw item
                    owner.tasks.acknowledge(owner.storageOwner(module), event.getString("id"), event.getLong("revision"), item.message ?: "task-failed")
                    // Only RuntimeUnavailable fails the module; any other error is just published
                    // to messages, and the loop moves on to the next event.
                    if (item is RuntimeUnavailable) owner.fail(id, item)
                    else owner.messages.value = item.message
                }
            }
        }
        for ((id, module) in owner.packages.toMap()) {
            if (!owner.runtimes.containsKey(id) || !module.capabilities.contains("network.external")) continue
            val revisionAtStart = owner.grants[id] ?: continue
            for (connectionEvent in owner.connections.events(owner.storageOwner(module)) {
                owner.grants[id] === revisionAtStart && id !in owner.revokedGameMod
            }) {
                runCatching { owner.extensionEvent(id, connectionEvent.toString()) }.onFailure { item ->
                    if (item is CancellationException) throw item
                    if (item is RuntimeUnavailable) owner.fail(id, item)
                    else owner.messages.value = item.message
                }
            }
        }
        for ((id, module) in owner.packages.toMap()) {
            if (!owner.runtimes.containsKey(id) || !module.capabilities.contains("modules.events")) continue
            val revisionAtStart = owner.grants[id] ?: continue
            for (event in owner.moduleEvents.take(owner.storageOwner(module)) {
                owner.grants[id] === revisionAtStart && id !in owner.revokedGameMod
            }) {
                runCatching { owner.extensionEvent(id, event.toString()) }.onFailure { item ->
                    if (item is CancellationException) throw item
                    if (item is RuntimeUnavailable) owner.fail(id, item)
                    else owner.messages.value = item.message
                }
            }
        }
        for ((id, module) in owner.packages.toMap()) {
            if (!owner.runtimes.containsKey(id) || !module.capabilities.contains("emulation.game-mod") || !module.capabilities.contains("emulation.memory.read") || !module.capabilities.contains("runtime.events")) continue
            val revisionAtStart = owner.grants[id] ?: continue
            val now = System.currentTimeMillis()
            // A missing entry counts as 0, so the first tick runs; after that, for example, a last
            // tick at 1000 and now at 1050 gives 50 < 100 and skips.
            if (now - (owner.gameModTickTimes[id] ?: 0L) < 100L) continue
            // The timestamp is stored before the call, so a failing batch still waits the full 100
            // ms before the next try.
            owner.gameModTickTimes[id] = now
            try {
                val batch = owner.platformFeatures.events(owner.storageOwner(module)) {
                    owner.grants[id] === revisionAtStart && id !in owner.revokedGameMod
                }
                for (event in batch) {
                    val result = owner.checkedCall(id, "onEvent", event.toString())
                    val state = owner.panelState.value
                    // The panel is replaced only when the open panel belongs to this module and
                    // the result kind is panel or page; validatePanel runs first, so a rejected
                    // model goes to the catch below instead of being stored.
                    if (state?.moduleId?.value == id && result is JsonObject && result["kind"]?.jsonPrimitive?.content in setOf("panel", "page")) {
                        owner.validatePanel(result, id)
                        owner.panelState.value = state.copy(model = result)
                    }
                }
            } catch (cancelled: CancellationException) { throw cancelled }
            catch (error: Throwable) { owner.fail(id, error) }
        }
        // Sends a runtime-tick event to each subscribed session once its interval has elapsed.
        for ((moduleId, session) in owner.runtimeSubscriptions.toMap()) {
            if (!owner.runtimes.containsKey(moduleId)) continue
            try {
                val now = System.currentTimeMillis()
                val last = owner.runtimeTickTimes[moduleId] ?: 0L
                // With no configured interval, a session ticks at most every 250 ms.
                val interval = owner.runtimeIntervals[moduleId] ?: 250
                if (now - last < interval) continue
                owner.runtimeTickTimes[moduleId] = now
                val result = owner.checkedCall(moduleId, "onEvent", JSONObject().put("type", "runtime-tick").put("session", session).put("time", System.currentTimeMillis()).toString())
                val state = owner.panelState.value
                if (state?.moduleId?.value == moduleId && result is JsonObject) {
                    when (result["kind"]?.jsonPrimitive?.content) {
                        "panel", "page" -> {
                            owner.validatePanel(result, moduleId)
                            owner.panelState.value = state.copy(model = result)
                        }
                        "close-panel" -> owner.panelState.value = null
                    }
                }
            } catch (cancelled: CancellationException) { throw cancelled }
            catch (error: Throwable) {
                // Stale-session errors are skipped; any other error fails the module.
                if (error.message?.contains("stale-session") != true) {
                    owner.fail(moduleId, error)
                }
            }
        }
    }
}

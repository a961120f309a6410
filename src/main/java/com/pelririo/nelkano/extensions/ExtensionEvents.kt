/*
 * Routes JSON events between owners under one lock: start gives an owner a queue, and call defines
 * the owner's topics, manages its subscriptions and emits values that are copied into each
 * subscriber's queue. take then drains that queue oldest first. call only works after start has
 * run, and release drops the owner's queue, subscriptions and topics.
 */
package com.pelririo.nelkano.extensions

import java.util.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

internal class ExtensionEvents {
    private data class Topic(val owner: String, val schema: JSONObject)

    /**
     * Maps each topic id to its defining owner and a private copy of its schema.
     */
    private val topics = LinkedHashMap<String, Topic>()
    private val subscribers = LinkedHashMap<String, MutableSet<String>>()
    private val queues = LinkedHashMap<String, ArrayDeque<JSONObject>>()

    @Synchronized
    fun start(owner: String) {
        queues[owner] = ArrayDeque()
    }

    @Synchronized
    fun release(owner: String) {
        topics.entries.removeAll { it.value.owner == owner }
        subscribers.remove(owner)
        queues.remove(owner)
    }

    @Synchronized
    fun call(owner: String, method: String, args: JSONArray, granted: () -> Boolean): Any {
        // Fails with module-revoked both after a revocation and before start or after release,
        // since in those cases no queue exists.
        check(granted() && queues.containsKey(owner)) { "module-revoked" }
        when (method) {
            "events.define" -> {
                require(args.length() == 2)
                val id = args.getString(0).also(ExtensionJson::name)
                // For owner "mod@dev", only ids such as "mod.updated" are accepted.
                require(id.startsWith(owner.substringBefore('@') + ".")) { "event-namespace-denied" }
                val schema = args.getJSONObject(1).also(ExtensionJson::schema)
                // Once 256 topics exist, only redefining a topic this owner already holds passes.
                require(
                    topics.size < 256 ||
                            topics[id]?.owner == owner
                ) { "event-topic-limit" }
                require(topics[id]?.owner == null || topics[id]?.owner == owner) {
                    "event-owner-conflict"
                }
                // Redefining a topic replaces its stored schema copy.
                topics[id] = Topic(owner, JSONObject(schema.toString()))
                return true
            }

            "events.subscribe", "events.unsubscribe" -> {
                require(args.length() == 1)
                val id = args.getString(0).also(ExtensionJson::name)
                val set = subscribers.getOrPut(owner) { LinkedHashSet() }
                return if (method == "events.subscribe") {
                    // Resubscribing to an id the owner already holds passes even at the cap of 64,
                    // and add then returns false.
                    require(
                        set.size < 64 ||
                                id in set
                    ) { "event-subscription-limit" }
                    set.add(id)
                } else {
                    set.remove(id)
                }
            }

            "events.emit" -> {
                require(args.length() == 2)
                val topic = args.getString(0)
                val item = topics[topic] ?: error("event-unavailable")
                require(item.owner == owner) { "event-owner-denied" }
                ExtensionJson.accepts(item.schema, args.get(1))
                // Every target queue is checked before any is filled, so one queue holding 64
                // events rejects the whole emit and no subscriber gets a partial delivery.
                val targets = subscribers.filterValues { topic in it }.keys
                for (target in targets) {
                    require((queues[target]?.size ?: 0) < 64) {
                        "event-queue-full"
                    }
                }
                // Owner ids have the form "moduleId@author".
                val event = JSONObject()
                    .put("type", "module-event")
                    .put("topic", topic)
                    .put("value", args.get(1))
                    .put(
                        "sender", JSONObject()
                            .put("moduleId", owner.substringBefore('@'))
                            .put("author", owner.substringAfter('@'))
                    )
                // Each subscriber gets its own copy, so one consumer changing an event leaves the
                // others untouched.
                for (target in targets) queues[target]?.addLast(JSONObject(event.toString()))
                return JSONObject().put("delivered", targets.size)
            }

            else -> error("unknown-event-operation")
        }
    }

    @Synchronized
    fun take(owner: String, granted: () -> Boolean): List<JSONObject> {
        if (!granted()) return emptyList()
        val queue = queues[owner] ?: return emptyList()
        // Hands out at most 8 queued events per call.
        return List(minOf(queue.size, 8)) {
            queue.removeFirst()
        }
    }
}

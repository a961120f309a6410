/*
 * Validates a chat panel model and throws on the first rule it breaks, with a short error code. It
 * checks the chat object's state, status, draft revision and messages. It then checks that the
 * model has exactly one text field whose id matches chat.field and that action ids are unique.
 * Each named chat action must point at exactly one action, whose submitFields flag is true only
 * for sendAction. Rows must be an empty array.
 */
package com.pelririo.nelkano.sdk

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object ChatPanelContracts {
    fun validate(model: JsonObject) {
        val chat = model["chat"] as? JsonObject ?: error("invalid-chat")
        val state = chat["state"]?.jsonPrimitive?.content
        require(state in setOf("ready", "waiting", "answering", "offline", "error")) { "invalid-chat-state" }
        val status = chat["status"] as? JsonPrimitive
        require(status?.isString == true && status.content.length in 1..256) { "invalid-chat-status" }
        val revision = chat["draftRevision"]?.jsonPrimitive?.longOrNull
        require(revision != null && revision >= 0) { "invalid-chat-revision" }
        val messages = chat["messages"] as? JsonArray ?: error("invalid-chat-messages")
        // The size cap measures the serialized JSON text, so up to 64 messages totalling at most
        // 65536 characters pass.
        require(messages.size <= 64 && messages.toString().length <= 64 * 1024) { "chat-too-large" }
        val ids = mutableSetOf<String>()
        messages.forEach { value ->
            val message = value as? JsonObject ?: error("invalid-chat-message")
            val id = message["id"] as? JsonPrimitive
            // The ids.add call returns false for a repeated id, so a duplicate fails with the same
            // code as a malformed id.
            require(id?.isString == true && id.content.length in 1..128 && ids.add(id.content)) { "invalid-chat-message-id" }
            require(message["role"]?.jsonPrimitive?.content in setOf("user", "assistant")) { "invalid-chat-role" }
            val text = message["text"] as? JsonPrimitive
            require(text?.isString == true && text.content.length in 1..12_000) { "invalid-chat-text" }
        }
        // The singleOrNull call yields null for zero fields or several, and a missing fields array
        // counts as empty.
        val field = (model["fields"] as? JsonArray).orEmpty().map(JsonElement::jsonObject).singleOrNull()
        require(field != null && field["kind"] == JsonPrimitive("text") && field["id"] == chat["field"]) { "invalid-chat-field" }
        val actions = (model["actions"] as? JsonArray).orEmpty().map(JsonElement::jsonObject)
        require(actions.map { it["actionId"] }.distinct().size == actions.size) { "invalid-chat-actions" }
        listOf("sendAction", "newAction", "cancelAction", "retryAction").forEach { name ->
            val action = chat[name]
            if (action == null) {
                // Only cancelAction and retryAction may be absent; a missing sendAction or
                // newAction fails here.
                require(name !in setOf("sendAction", "newAction")) { "missing-chat-action" }
                return@forEach
            }
            val selected = actions.filter { it["actionId"] == action }
            require(action is JsonPrimitive && action.isString && selected.size == 1) { "invalid-chat-action" }
            require(selected.single()["submitFields"] == JsonPrimitive(name == "sendAction")) { "invalid-chat-action-fields" }
        }
        require(model["rows"] == JsonArray(emptyList())) { "invalid-chat-rows" }
    }
}

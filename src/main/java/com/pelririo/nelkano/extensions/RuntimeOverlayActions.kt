/*
 * Validates an overlay node list and looks up one action node in a stored record. Validation
 * checks parent links first, then each node's presentation, selected flag, action id and payload.
 * Any failure throws IllegalArgumentException whose message names the broken rule. Lookup returns
 * a node only when the record's session id and generation match the caller's.
 */
package com.pelririo.nelkano.extensions

import org.json.JSONArray
import org.json.JSONObject

object RuntimeOverlayActions {
    fun validate(nodes: JSONArray) {
        val actionIds = mutableSetOf<String>()
        val entries = (0 until nodes.length()).map { nodes.getJSONObject(it) }
        // A parent must be a different, top-level node on the same screen, where a missing screen
        // counts as 0. Neither node may be picture-in-picture, and the child must not carry a
        // camera.
        entries.filter { it.has("parentId") }.forEach { child ->
            val parentId = child.getString("parentId")
            require(parentId.matches(Regex("[A-Za-z0-9._:-]{1,160}"))) { "overlay-parent-id" }
            // singleOrNull yields null when several nodes share the parent's id, so duplicate
            // parent ids also fail.
            val parent = entries.singleOrNull { it.optString("id") == parentId }
            require(
                parent !== null &&
                    parent !== child &&
                    !parent.has("parentId") &&
                    parent.optInt("screen", 0) == child.optInt("screen", 0) &&
                    parent.optString("presentation") != "picture-in-picture" &&
                    child.optString("presentation") != "picture-in-picture" &&
                    !child.has("camera"),
            ) { "overlay-parent" }
        }
        for (index in 0 until nodes.length()) {
            val node = nodes.getJSONObject(index)
            if (node.has("presentation")) {
                require(node.getString("presentation") in setOf("view-button", "picture-in-picture")) {
                    "overlay-presentation"
                }
                require(node.has("actionId")) { "overlay-action-required" }
            }
            if (node.has("selected")) require(node.get("selected") is Boolean) { "overlay-selected" }
            if (node.has("actionId")) {
                // Set.add returns false for an id already seen, so a second action node with the
                // same id fails.
                require(node.getString("id").matches(Regex("[A-Za-z0-9._:-]{1,160}")) && actionIds.add(node.getString("id"))) { "overlay-action-id" }
                require(node.getString("actionId").matches(Regex("[a-z][a-z0-9.-]{0,127}"))) { "overlay-action-name" }
                require(!node.has("payload") || node.get("payload") is JSONObject) { "overlay-action-payload" }
                // Size is counted in UTF-8 bytes of the serialized payload, so a missing payload
                // counts as "{}", which is 2 bytes.
                val payloadBytes = (node.optJSONObject("payload") ?: JSONObject()).toString()
                    .toByteArray(Charsets.UTF_8)
                require(payloadBytes.size <= 8_192) { "overlay-action-payload" }
            } else require(!node.has("payload")) { "overlay-action-required" }
        }
    }

    fun select(
        record: JSONObject?,
        id: String,
        sessionId: String,
        generation: Long,
    ): JSONObject? {
        val active = record ?: return null
        val session = active.optJSONObject("session") ?: return null
        // A mismatched session or an older generation yields null rather than a node from a stale
        // overlay.
        if (session.optString("id") != sessionId || session.optLong("generation") != generation) return null
        val nodes = active.optJSONArray("nodes") ?: return null
        return (0 until nodes.length()).map { nodes.getJSONObject(it) }
            .singleOrNull { it.optString("id") == id && it.has("actionId") }
    }
}

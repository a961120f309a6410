/*
 * Declares per-owner JSON state storage: snapshot, restore and delete, transactional blocks that
 * return their result, and optional index lookups that default to null.
 */
package com.pelririo.nelkano.extensions

import org.json.JSONObject

interface ExtensionEntityStore {
    fun snapshot(owner: String): JSONObject
    fun restore(owner: String, value: JSONObject?)
    fun delete(owner: String)
    fun <T> transaction(owner: String, block: (JSONObject) -> T): T
    fun indexedCandidates(
        owner: String,
        type: String,
        filters: Map<String, String>
    ): Set<String>? = null
}

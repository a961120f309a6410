/*
 * Boolean flags checked by key or by a list of prefixes, and set in bulk.
 */
package com.pelririo.nelkano.community

interface CommunityChatFlags {
    fun enabled(key: String): Boolean
    fun any(prefixes: List<String>): Boolean
    fun put(values: Map<String, Boolean>)
}

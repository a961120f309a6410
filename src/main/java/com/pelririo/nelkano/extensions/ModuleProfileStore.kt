/*
 * Reads an owner's documents by key and replaces batches of changes given a granted check,
 * reporting a Boolean.
 */
package com.pelririo.nelkano.extensions

interface ModuleProfileStore {
    fun snapshot(owner: String, keys: List<String>): List<ModuleProfileDocument>
    fun replace(changes: List<ModuleProfileChange>, granted: () -> Boolean): Boolean
}

/*
 * Keeps module secrets only in memory, keyed by owner, with every method synchronized on the
 * instance.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.ModuleSecretStore
import java.util.UUID

class MemoryModuleSecretStore : ModuleSecretStore {
    override val persistent = false
    private val values = mutableMapOf<String, String>()
    private val backups = mutableMapOf<String, String?>()

    @Synchronized override fun read(owner: String): String? = values[owner]
    @Synchronized override fun write(owner: String, value: String) {
        values[owner] = value
    }

    @Synchronized override fun clear(owner: String) {
        values.remove(owner)
    }

    /**
     * Each backup gets a fresh random reference and stores the owner's value, or null if there was
     * none.
     */
    @Synchronized
    override fun backup(owner: String): String = UUID.randomUUID().toString().also { reference ->
        backups[reference] = values[owner]
    }

    @Synchronized
    override fun restore(owner: String, reference: String?) {
        // A null, unknown or discarded reference leaves the values unchanged; a backed-up null
        // removes the owner's value.
        if (!backups.containsKey(reference)) return
        backups[reference]?.let { values[owner] = it } ?: values.remove(owner)
    }

    @Synchronized override fun discardBackup(reference: String) {
        backups.remove(reference)
    }
}

/*
 * Reads preferences synchronously as a snapshot and writes a whole snapshot back by suspending.
 */
package com.pelririo.nelkano.domain

interface CorePreferences {
    fun snapshot(): CorePreferencesSnapshot

    suspend fun write(value: CorePreferencesSnapshot)
}

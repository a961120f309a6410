/*
 * Keeps preferences in a MutableStateFlow, so snapshot returns whatever the latest write stored,
 * starting from the initial snapshot.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CorePreferences
import com.pelririo.nelkano.domain.CorePreferencesSnapshot
import kotlinx.coroutines.flow.MutableStateFlow

/** In-memory [CorePreferences]. */
class MemoryCorePreferences(
    initial: CorePreferencesSnapshot = CorePreferencesSnapshot(),
) : CorePreferences {
    private val value = MutableStateFlow(initial)
    override fun snapshot(): CorePreferencesSnapshot = value.value
    override suspend fun write(value: CorePreferencesSnapshot) {
        // The parameter shadows the field, so this is needed to reach the flow.
        this.value.value = value
    }
}

/*
 * Tracks per-owner auto-save requests as sets of game ids, read directly by enabled and as a flow
 * by AutoSaveOwner.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AutoSavePolicy {
    private val requests = MutableStateFlow<Map<String, Set<String?>>>(emptyMap())
    internal val changes: StateFlow<Map<String, Set<String?>>> = requests.asStateFlow()

    fun set(owner: String, enabled: Boolean, gameId: String? = null) {
        require(gameId == null || gameId.isNotBlank()) { "invalid-autosave-policy" }
        requests.update { current ->
            val games = current[owner].orEmpty()
                .let { if (enabled) it + gameId else it - gameId }
            // An owner whose set becomes empty is removed, so disabling its last entry leaves the
            // same map as release; e.g. disabling "g1" from {"g1"} drops the owner.
            if (games.isEmpty()) current - owner else current + (owner to games)
        }
    }

    fun release(owner: String) {
        requests.update { it - owner }
    }

    fun enabled(gameId: String? = null) = requests.value.enablesAutoSave(gameId)
}

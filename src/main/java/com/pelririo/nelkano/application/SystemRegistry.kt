/*
 * Keeps the list of game systems the app offers: built-in ones from GameSystems plus descriptors
 * registered per owner, filtered by an availability policy. register replaces an owner's whole
 * list and release drops it. getSystems rebuilds the merged view on every call from the current
 * map.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameSystems
import com.pelririo.nelkano.domain.NativeSystemDescriptor
import com.pelririo.nelkano.domain.SystemAvailability

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SystemRegistry(
    private val availability: SystemAvailability = SystemAvailability.ALL
) {
    /**
     * Owner key mapped to its descriptors; updates are atomic, so concurrent register and release
     * calls keep each other's changes.
     */
    private val owners = MutableStateFlow<Map<String, List<NativeSystemDescriptor>>>(emptyMap())

    fun permits(systemId: String): Boolean = availability.allows(systemId)

    // Built-in systems come first, then registered ones ordered by owner; entries sharing an id are merged.
    fun getSystems(): List<NativeSystemDescriptor> = (
        GameSystems.names.map { (id, name) -> NativeSystemDescriptor(id, name) } +
            owners.value.toSortedMap().values.flatten()
        ).filter { permits(it.id) }
        .groupBy { it.id }
        .map { (_, descriptors) ->
            val first = descriptors.first()
            // Keeps the first descriptor's other fields, so a built-in name wins. Extensions are
            // pooled, stripped of a leading dot and lowercased, so .ISO and iso become one iso;
            // the first non-null disc probe and profile are used.
            first.copy(
                extensions = descriptors.flatMap { it.extensions }
                    .map { it.removePrefix(".").lowercase(Locale.ROOT) }
                    .distinct(),
                discProbe = descriptors.firstNotNullOfOrNull { it.discProbe },
                playerProfile = descriptors.firstNotNullOfOrNull { it.playerProfile }
            )
        }

    fun register(owner: String, systems: List<NativeSystemDescriptor>) {
        owners.update { it + (owner to systems) }
    }

    fun release(owner: String) {
        owners.update { it - owner }
    }

    /**
     * Rebuilds and filters the full list on each call.
     */
    fun find(id: String): NativeSystemDescriptor? = getSystems().firstOrNull { it.id == id }
}

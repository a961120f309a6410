/*
 * Holds the UI context in immutable fields that all have defaults, so UiContext() means a
 * disconnected "settings" surface in "es" with no selection.
 */
package com.pelririo.nelkano.sdk

data class UiContext(
    val gameId: String? = null,
    val systemId: String? = null,
    val session: SdkSessionReference? = null,
    val capabilities: Set<CapabilityId> = emptySet(),
    val connected: Boolean = false,
    val surface: String = "settings",
    val language: String = "es",
    val selection: List<String> = emptyList(),
    val saveId: String? = null
)

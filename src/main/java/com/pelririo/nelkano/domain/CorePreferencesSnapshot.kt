/*
 * Pairs two string-to-string maps, games and systems, each empty by default.
 */
package com.pelririo.nelkano.domain

data class CorePreferencesSnapshot(
    val games: Map<String, String> = emptyMap(),
    val systems: Map<String, String> = emptyMap(),
)

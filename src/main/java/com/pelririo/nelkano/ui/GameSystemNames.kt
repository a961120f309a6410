/*
 * Supplies the map from system id to display name through a static composition local, which
 * defaults to GameSystems.names when no provider overrides it.
 */
package com.pelririo.nelkano.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.pelririo.nelkano.domain.GameSystems

/** Display name of each system id; pages fall back to the id itself when a system has no entry. */
val LocalGameSystemNames: ProvidableCompositionLocal<Map<String, String>> = staticCompositionLocalOf { GameSystems.names }

/**
 * Both properties would compile to the same JVM getter name, so this alias gets its own name to
 * avoid the clash.
 */
@get:JvmName("localGameSystemNamesAlias")
val localGameSystemNames: ProvidableCompositionLocal<Map<String, String>> get() = LocalGameSystemNames

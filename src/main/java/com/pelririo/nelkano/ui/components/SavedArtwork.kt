/*
 * Exposes a composition-wide map from String keys to VideoScreen, empty unless provided.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.staticCompositionLocalOf
import com.pelririo.nelkano.domain.VideoScreen

val LocalSavedArtwork = staticCompositionLocalOf<Map<String, VideoScreen>> { emptyMap() }

@get:JvmName("localSavedArtworkAlias")
val localSavedArtwork get() = LocalSavedArtwork

@file:JvmName("PlayerSessionUiStateKt")

package com.pelririo.nelkano.ui.screens.player

import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults to null, so readers must handle the case where no provider exists.
 */
val LocalPlayerSpeedState = staticCompositionLocalOf<State<PlayerSpeed?>?> { null }

val LocalPlayerBitmapState = staticCompositionLocalOf<State<PlayerBitmapFrame?>?> { null }

package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.staticCompositionLocalOf

/** Whether dialogs handle gamepad navigation; enabled by default. */
val LocalGamepadNavigation = staticCompositionLocalOf { true }

/** Maps a hardware key code to another key code; the default maps no key. */
val LocalGamepadKeyMapping =
    staticCompositionLocalOf<(Int) -> Int?> { { null } }

/*
 * Composition locals for game text input: a GameTextInput sender per session, keyboard
 * availability, and a callback that shows the keyboard.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.staticCompositionLocalOf
import com.pelririo.nelkano.domain.GameTextInput
import com.pelririo.nelkano.domain.SessionReference

/**
 * The default sender is a no-op, so input sent without a provider is dropped.
 */
val LocalGameTextInput = staticCompositionLocalOf<(SessionReference, GameTextInput) -> Unit> { { _, _ -> } }

val LocalGameKeyboardAvailable = staticCompositionLocalOf { gameKeyboardAvailable() }

val LocalShowGameKeyboard = staticCompositionLocalOf<() -> Unit> { {} }

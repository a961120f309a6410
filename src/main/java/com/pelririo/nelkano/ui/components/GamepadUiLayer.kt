/*
 * Composables that connect gamepad input to Compose focus traversal. GamepadSection and
 * GamepadHorizontalRows publish descriptors through composition locals for nested code to read.
 * GamepadUiLayer registers its focus scope's token with the shared GamepadUiEvents, collects the
 * events aimed at that token, and routes each one either to a secondary callback or to the scope's
 * own action handling. Modal layers also push the dialog presence flag to the callback that the
 * enclosing screen provides.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager

import com.pelririo.nelkano.application.GamepadUiAction
import com.pelririo.nelkano.application.GamepadUiEvents

/**
 * Null when no provider exists; every layer then skips registration and collection through the
 * safe calls.
 */
val LocalGamepadUiEvents = staticCompositionLocalOf<GamepadUiEvents?> { null }

/**
 * The default is a no-op, so modal layers with no tracking screen above them report to nothing.
 */
val LocalGamepadDialogPresence =
    staticCompositionLocalOf<(Boolean) -> Unit> { {} }

internal val LocalGamepadFocusScope = staticCompositionLocalOf<GamepadFocusScope?> { null }

internal val LocalGamepadHorizontalRows = staticCompositionLocalOf<GamepadRows?> { null }

internal val LocalGamepadFocusSection = staticCompositionLocalOf<GamepadFocusSection?> { null }

@Composable
fun GamepadSection(
    group: Any,
    section: GamepadSection,
    allowPageExit: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Content reads the innermost provided section, so nested GamepadSection calls override outer
    // ones.
    CompositionLocalProvider(
        LocalGamepadFocusSection provides GamepadFocusSection(
            group = group,
            section = section,
            allowPageExit = allowPageExit,
        ),
    ) {
        content()
    }
}

@Composable
fun GamepadHorizontalRows(
    scrollsHorizontally: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Keyed on the flag, so a new GamepadRows is built only when scrollsHorizontally changes and
    // survives other recompositions.
    val rows = remember(scrollsHorizontally) {
        GamepadRows(scrollsHorizontally = scrollsHorizontally)
    }
    CompositionLocalProvider(LocalGamepadHorizontalRows provides rows) {
        content()
    }
}

/**
 * Installs a focusable traversal scope and consumes input events addressed to it.
 *
 * Modal layers additionally report the dialog presence to the owning screen when they are
 * registered and when they are disposed.
 */
@Composable
fun GamepadUiLayer(
    modal: Boolean = false,
    onBack: () -> Unit = {},
    onSection: (Int) -> Unit = {},
    onSecondary: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val events = LocalGamepadUiEvents.current
    // Remembered without keys, so the token stays fixed for the layer's lifetime and the effects
    // keyed on scope never restart.
    val scope = remember { GamepadFocusScope() }
    val focusManager = LocalFocusManager.current
    val inputModeManager = LocalInputModeManager.current

    // Always-current refs so the collector reads the latest callbacks without being
    // restarted when a callback identity changes.
    val onSecondaryState = rememberUpdatedState(onSecondary)
    val onBackState = rememberUpdatedState(onBack)
    val onSectionState = rememberUpdatedState(onSection)
    val setDialogPresence = LocalGamepadDialogPresence.current
    val setDialogPresenceState = rememberUpdatedState(setDialogPresence)

    // Keying on modal means toggling it unregisters the token and registers it again with the new
    // flag.
    DisposableEffect(events, scope, modal) {
        events?.registerLayer(scope.token, isModal = modal)
        if (modal) {
            // Read after registering, so modalOpen already counts this layer; true is assumed when
            // no events source exists.
            setDialogPresenceState.value(events?.modalOpen?.value ?: true)
        }
        onDispose {
            events?.unregisterLayer(scope.token)
            if (modal) {
                // Read after unregistering, so the screen sees whether other modals remain; false
                // is reported when no events source exists.
                setDialogPresenceState.value(events?.modalOpen?.value ?: false)
            }
        }
    }
    LaunchedEffect(events, scope) {
        // Consume only events stamped with this layer's token.
        events?.events?.collect { event ->
            if (event.target == scope.token) {
                // Switches to keyboard input mode so focus indication follows gamepad navigation.
                inputModeManager.requestInputMode(InputMode.Keyboard)
                // SECONDARY goes to onSecondary only when one is supplied; otherwise it falls
                // through to scope.action like every other action.
                if (event.action == GamepadUiAction.SECONDARY && onSecondaryState.value != null) {
                    onSecondaryState.value?.invoke()
                } else {
                    scope.action(event.action, focusManager, onBackState.value, onSectionState.value)
                }
            }
        }
    }
    // Nested composables find this layer's scope through the local.
    CompositionLocalProvider(LocalGamepadFocusScope provides scope) {
        Box {
            content()
        }
    }
}

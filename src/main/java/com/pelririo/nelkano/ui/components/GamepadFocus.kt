/*
 * Makes composables reachable by gamepad or D-pad focus. The two scroll modifiers publish a
 * GamepadScrollGroup through a modifier local, and gamepadFocus reads that group into its own
 * GamepadFocusTarget. While in composition, each gamepadFocus registers its target with the
 * surrounding LocalGamepadFocusScope and keeps the target's callbacks, flags, bounds and scroll
 * group up to date. The scope's selected token and the node's own focus state together decide when
 * the primary-colored border is drawn.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.modifier.modifierLocalConsumer
import androidx.compose.ui.modifier.modifierLocalOf
import androidx.compose.ui.modifier.modifierLocalProvider
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.GamepadUiAction
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import kotlinx.coroutines.launch

/**
 * The default is null, so a gamepadFocus with no enclosing scroll modifier gets a null
 * scrollGroup.
 */
private val ModifierLocalGamepadScrollGroup =
    modifierLocalOf<GamepadScrollGroup?> { null }

/** Crea un grupo D-pad para contenido lazy. */
fun Modifier.gamepadLazyVerticalContent(): Modifier = composed {
    // Remembered without keys, so the same group lives across recompositions.
    val scrollGroup = remember { GamepadScrollGroup(lazy = true) }
    this
        .modifierLocalProvider(ModifierLocalGamepadScrollGroup) { scrollGroup }
        .focusGroup()
}

/** Envuelve un [verticalScroll] y comparte el estado con los hijos de [gamepadFocus]. */
fun Modifier.gamepadVerticalScroll(
    state: ScrollState,
    reverseScrolling: Boolean = false,
): Modifier = composed {
    // Keyed on state, so passing a different ScrollState creates a fresh group.
    val scrollGroup = remember(state) { GamepadScrollGroup(lazy = false) }
    this
        .verticalScroll(
            state = state,
            reverseScrolling = reverseScrolling,
        )
        .modifierLocalProvider(ModifierLocalGamepadScrollGroup) { scrollGroup }
}

/**
 * Marca un composable como objetivo de foco del D-pad/gamepad con borde
 * sólido cuando es el objetivo seleccionado.
 */
fun Modifier.gamepadFocus(
    onActivate: (() -> Unit)? = null,
    enabled: Boolean = true,
    onAdjust: (GamepadUiAction) -> Boolean = { false },
    onSecondary: (() -> Unit)? = null,
    navigation: Boolean = false,
): Modifier = composed {
    val scope = LocalGamepadFocusScope.current
    val navigationEnabled = LocalGamepadNavigation.current
    val focusRequester = remember { FocusRequester() }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()
    // Any() gives each target a distinct identity token, which is compared against scope.selected.
    val target = remember { GamepadFocusTarget(Any()) }
    // The lambdas on the target read these holders when invoked, so they call the latest callbacks
    // passed in.
    val currentOnActivate = rememberUpdatedState(onActivate)
    val currentOnSecondary = rememberUpdatedState(onSecondary)
    val currentOnAdjust = rememberUpdatedState(onAdjust)
    var hasFocus by remember { mutableStateOf(false) }

    // Reassigned on every recomposition, so the target follows the current arguments and
    // composition locals.
    target.enabled = enabled
    target.navigation = navigation
    target.activate = { currentOnActivate.value?.invoke() }
    target.secondary = { currentOnSecondary.value?.invoke() }
    target.adjust = { currentOnAdjust.value.invoke(it) }
    target.horizontalRows = LocalGamepadHorizontalRows.current
    target.section = LocalGamepadFocusSection.current
    // requestFocus throws IllegalStateException when the requester is not attached yet. That
    // failure is swallowed, and bringing the node into view still runs.
    target.requestFocus = {
        try {
            focusRequester.requestFocus()
        } catch (_: IllegalStateException) {
            // Se ignora si el foco no se pudo solicitar.
        }
        coroutineScope.launch {
            // bringIntoView is a suspend function, so it runs in a coroutine tied to this
            // composition.
            bringIntoViewRequester.bringIntoView()
        }
    }

    // Keyed on scope and target. If the scope changes, the target is removed from the old scope
    // and added to the new one. A null scope registers nothing.
    DisposableEffect(scope, target) {
        scope?.add(target)
        onDispose { scope?.remove(target) }
    }

    // If navigation is off or the target is disabled, no border is shown. Otherwise the border
    // shows when the node has focus or when the scope's selection points at this token.
    val showBorder = navigationEnabled && enabled && (hasFocus || scope?.selected == target.token)
    val borderColor = if (showBorder) NelkanoColors.primary else Color.Transparent

    this
        .focusRequester(focusRequester)
        .bringIntoViewRequester(bringIntoViewRequester)
        .modifierLocalConsumer {
            // Picks up the nearest provided scroll group, or null when there is none.
            target.scrollGroup = ModifierLocalGamepadScrollGroup.current
        }
        .onGloballyPositioned { coordinates ->
            target.bounds = coordinates.boundsInWindow(clipBounds = true)
            // Clipped bounds cover only the visible part of the node, while these unclipped bounds
            // cover its full layout size.
            target.layoutBounds = coordinates.boundsInWindow(clipBounds = false)
        }
        .onFocusChanged { focusState ->
            hasFocus = focusState.hasFocus
            // Only gaining focus updates selected. Losing focus leaves the selection as it was, so
            // the border can persist through scope.selected.
            if (focusState.hasFocus && scope != null) {
                scope.selected = target.token
            }
        }
        // Siempre se aplica el borde; transparente cuando no hay selección.
        .border(
            width = 2.dp,
            color = borderColor,
            shape = SkinShape(8.dp),
        )
}

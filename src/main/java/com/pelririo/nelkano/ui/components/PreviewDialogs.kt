/*
 * Shows dialogs either as platform windows or as overlays drawn inside a host's own layout.
 * NelkanoDialogHost provides a shared state list through a composition local. PreviewAwareDialog
 * reads that local. When a list is present, it registers a PreviewModal that the host draws above
 * its content, and it removes the modal when the caller leaves composition. Without a host, it
 * falls back to Compose's Dialog wrapped in GamepadUiLayer. PreviewAwareAlertDialog builds on
 * PreviewAwareDialog and places the title, text and buttons in NelkanoModalFrame.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The default is null, meaning there is no enclosing host; PreviewAwareDialog uses null to choose
 * the platform Dialog path.
 */
private val LocalPreviewModals = staticCompositionLocalOf<MutableList<PreviewModal>?> { null }

@Composable
fun NelkanoDialogHost(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // A disabled host provides no list, so dialogs below it take the platform path unless an outer
    // host provides one.
    if (!enabled) {
        content()
        return
    }
    // A snapshot state list, so the adds and removes made by dialogs' effects recompose the host
    // and make overlays appear or vanish.
    val modals = remember { mutableStateListOf<PreviewModal>() }
    CompositionLocalProvider(LocalPreviewModals provides modals) {
        // clipToBounds keeps each full-size scrim within the host's bounds.
        Box(
            modifier = modifier.clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
            // toList iterates over a copy, so the list can change during this pass without
            // affecting it. Box stacks children in order, so later-added modals draw on top.
            // key(modal) keeps each overlay's remembered state with its own instance when others
            // are removed.
            modals.toList().forEach { modal ->
                key(modal) { modal.render() }
            }
        }
    }
}

@Composable
fun PreviewDialogHost(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Same as NelkanoDialogHost with enabled left at true.
    NelkanoDialogHost(modifier = modifier, content = content)
}

@Composable
fun PreviewAwareDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    val modals = LocalPreviewModals.current
    if (modals == null) {
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = properties,
        ) {
            // The same dismissOnBackPress rule goes to GamepadUiLayer here and to
            // GamepadDialogInput just below.
            val handleBack = remember(properties, onDismissRequest) {
                { if (properties.dismissOnBackPress) onDismissRequest() }
            }
            GamepadUiLayer(
                modal = true,
                onBack = handleBack,
            ) {
                GamepadDialogInput(onBack = {
                    if (properties.dismissOnBackPress) onDismissRequest()
                })
                content()
            }
        }
        return
    }
    // These hold the latest values, so the modal, created once per list, renders the current
    // content, callbacks, properties and composition locals without being recreated.
    val currentCompositeContext = rememberUpdatedState(currentCompositionLocalContext)
    val updatedContent = rememberUpdatedState(content)
    val updatedDismiss = rememberUpdatedState(onDismissRequest)
    val updatedProperties = rememberUpdatedState(properties)
    // Keyed only on the list, so the same PreviewModal persists across recompositions and is
    // replaced only if the host list changes.
    val modal = remember(modals) {
        PreviewModal {
            // The modal is composed under the host, not at the call site, so the caller's
            // composition locals are provided again to keep them matching.
            CompositionLocalProvider(currentCompositeContext.value) {
                val handleBack = remember(updatedProperties, updatedDismiss) {
                    { if (updatedProperties.value.dismissOnBackPress) updatedDismiss.value() }
                }
                GamepadUiLayer(
                    modal = true,
                    onBack = handleBack,
                ) {
                    // Requesting focus on first composition lets the scrim receive key events such
                    // as Escape.
                    val focusRequester = remember { FocusRequester() }
                    LaunchedEffect(Unit) {
                        focusRequester.requestFocus()
                    }
                    // A full-size scrim of black at 0.6 alpha; a click on it dismisses only when
                    // dismissOnClickOutside is set.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.6f))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = {
                                    if (updatedProperties.value.dismissOnClickOutside) {
                                        updatedDismiss.value()
                                    }
                                },
                            )
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyUp) return@onPreviewKeyEvent false
                                // Key-up events already returned false above, so a single press
                                // dismisses once, on its non-up event.
                                val isDismissKey = event.key == Key.Escape || event.key == Key.Back ||
                                    event.utf16CodePoint == 27 // ESC ASCII fallback.
                                // Escape and Back obey dismissOnBackPress, matching the gamepad
                                // back handler; otherwise the event passes on to other handlers.
                                if (isDismissKey && updatedProperties.value.dismissOnBackPress) {
                                    updatedDismiss.value()
                                    true
                                } else {
                                    false
                                }
                            }
                            .focusRequester(focusRequester)
                            .focusable(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Consumes clicks on the dialog body so they don't reach the scrim.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = {},
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Reads the latest content lambda on each composition of the modal.
                            updatedContent.value()
                        }
                    }
                }
            }
        }
    }
    // Adds the modal when the dialog enters composition and removes it on dispose, so the
    // overlay's lifetime follows the caller's; stacking follows the order of entry.
    DisposableEffect(modals, modal) {
        modals.add(modal)
        onDispose { modals.remove(modal) }
    }
}

@Composable
fun PreviewAwareAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable (() -> Unit)? = null,
    dismissButton: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    closeEnabled: Boolean = true,
    showClose: Boolean = true,
    bottomInset: Dp? = null,
    docked: Boolean = false,
) {
    // closeEnabled gates both the properties and the dismiss lambda, so when it is false, neither
    // back, Escape nor a scrim click calls onDismissRequest.
    PreviewAwareDialog(
        onDismissRequest = {
            if (closeEnabled) onDismissRequest()
        },
        properties = DialogProperties(
            dismissOnBackPress = closeEnabled,
            dismissOnClickOutside = closeEnabled,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // onClose gets the ungated onDismissRequest when showClose is true and null otherwise;
        // closeEnabled is passed alongside it.
        NelkanoModalFrame(
            title = title,
            onClose = onDismissRequest.takeIf { showClose },
            closeEnabled = closeEnabled,
            maxWidth = 420.dp,
            bottomInset = bottomInset,
            docked = docked,
            footer = if (dismissButton != null || confirmButton != null) {
                {
                    // The footer exists only when at least one button is given; dismiss is placed
                    // before confirm.
                    NelkanoModalActions {
                        dismissButton?.invoke()
                        confirmButton?.invoke()
                    }
                }
            } else {
                // With both buttons absent, the frame receives no footer at all.
                null
            },
        ) {
            // The text is the frame body; when it is null the body stays empty.
            text?.invoke()
        }
    }
}

/*
 * Wraps the hosting dialog window's callback while this composable is in composition, so gamepad
 * key and motion events first reach an optional priority handler, then a router that sends UI
 * events through the current key mapping, and only then the dialog. rememberUpdatedState keeps the
 * mapping and priority current without reinstalling the wrapper, which happens only when the view
 * or events change. On disposal the router is reset and the prior callback restored.
 */
package com.pelririo.nelkano.ui.components

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Defaults to null, so dispatch skips the priority step unless an ancestor provides a value.
 */
val LocalAndroidGamepadInputPriority = staticCompositionLocalOf<AndroidGamepadInputPriority?> { null }

@Composable
fun GamepadDialogInput(onBack: () -> Unit) {
    val view = LocalView.current
    val events = LocalGamepadUiEvents.current
    val keyMapping = rememberUpdatedState(LocalGamepadKeyMapping.current)
    val inputPriority = rememberUpdatedState(LocalAndroidGamepadInputPriority.current)
    DisposableEffect(view, events) {
        // Only a view hosted by a Compose dialog has a DialogWindowProvider parent; otherwise
        // window stays null and nothing is installed.
        val provider = view.parent as? DialogWindowProvider
        val window = provider?.window
        val previous = window?.callback
        val router = if (previous != null && events != null) {
            AndroidGamepadUiRouter(
                { events.send(it) },
                { keyMapping.value(it) },
            )
        } else {
            null
        }
        // Wraps the dialog window's callback so gamepad input reaches the router before the dialog itself.
        val callback = if (previous != null && router != null) {
            object : Window.Callback by previous {
                /**
                 * Short-circuit order: a priority handler returning true consumes the event,
                 * otherwise the router, otherwise the dialog.
                 */
                override fun dispatchKeyEvent(event: KeyEvent): Boolean =
                    inputPriority.value?.key?.invoke(event) == true ||
                        router.key(event) ||
                        previous.dispatchKeyEvent(event)
                override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
                    inputPriority.value?.motion?.invoke(event) == true ||
                        router.motion(event) ||
                        previous.dispatchGenericMotionEvent(event)
                /**
                 * Resets the router when the dialog loses focus, before passing the change on.
                 */
                override fun onWindowFocusChanged(hasFocus: Boolean) {
                    if (!hasFocus) router.reset()
                    previous.onWindowFocusChanged(hasFocus)
                }
            }
        } else {
            null
        }
        if (callback != null) window?.callback = callback
        onDispose {
            router?.reset()
            // Restores only while our wrapper is still installed, so a callback set later by other
            // code is kept.
            if (callback != null && window?.callback === callback) window.callback = previous
        }
    }
}

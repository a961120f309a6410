/*
 * Gives a popup its own gamepad input path: hardware key events reach it through a preview key
 * modifier and motion events through a listener on the host view, and both go to a router that
 * sends its actions to the current GamepadUiEvents. An optional input priority sees each event
 * first; if it takes the event, the router is reset and the event is consumed. With no events
 * object, a plain Modifier comes back and no listener is set.
 */
package com.pelririo.nelkano.ui.components

import android.view.MotionEvent
import android.view.View

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalView

import com.pelririo.nelkano.application.GamepadUiEvents

@Composable
internal fun GamepadPopupInputModifier(): Modifier {
    val view = LocalView.current
    val events = LocalGamepadUiEvents.current
    // Held as updated state so the remembered router and motion listener read the latest mapping
    // and priority without being rebuilt when these change.
    val mapping = rememberUpdatedState(LocalGamepadKeyMapping.current)
    val inputPriority = rememberUpdatedState(LocalAndroidGamepadInputPriority.current)
    val router = remember(view, events) {
        AndroidGamepadUiRouter(
            dispatch = { action -> events?.send(action) },
            mapping = { keyCode -> mapping.value(keyCode) },
        )
    }
    DisposableEffect(view, events, router) {
        if (events != null) {
            // This replaces any generic motion listener already on the view, and disposal sets the
            // listener back to null rather than restoring an earlier one.
            view.setOnGenericMotionListener { motionView, event ->
                handleGenericMotion(
                    router = router,
                    inputPriority = inputPriority,
                    view = motionView,
                    event = event,
                )
            }
        }
        onDispose {
            router.reset()
            if (events != null) view.setOnGenericMotionListener(null)
        }
    }
    return if (events == null) {
        Modifier
    } else {
        Modifier.onPreviewKeyEvent { keyEvent ->
            val nativeEvent = keyEvent.nativeKeyEvent
            val priority = inputPriority.value
            if (priority?.key?.invoke(nativeEvent) == true) {
                router.reset()
                true
            } else {
                router.key(nativeEvent)
            }
        }
    }
}

private fun handleGenericMotion(
    router: AndroidGamepadUiRouter,
    inputPriority: State<AndroidGamepadInputPriority?>,
    view: View,
    event: MotionEvent,
): Boolean {
    val priority = inputPriority.value
    if (priority?.motion?.invoke(event) == true) {
        router.reset()
        return true
    }
    return router.motion(event)
}

/*
 * Shows the platform soft keyboard for a game session and forwards each typed input to the current
 * LocalGameTextInput handler. A 1dp AndroidView hosts a GameKeyboardView that takes focus, and a
 * DisposableEffect shows the IME once the view is posted and hides it when the composable leaves
 * composition, so toggling visible to false closes the keyboard. A RETURN key or the back button
 * calls onDismiss.
 */
package com.pelririo.nelkano.ui.components

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelririo.nelkano.domain.GameTextInput
import com.pelririo.nelkano.domain.SessionReference

/**
 * The soft keyboard is always offered on this platform.
 */
fun gameKeyboardAvailable(): Boolean = true

@Composable
fun GameKeyboardInput(
    session: SessionReference,
    visible: Boolean,
    onDismiss: () -> Unit,
) {
    if (!visible) return
    val context = LocalContext.current
    // rememberUpdatedState lets the long-lived view callback reach the latest handler and
    // onDismiss without rebuilding the view on every recomposition.
    val textInput = rememberUpdatedState(LocalGameTextInput.current)
    val dismiss = rememberUpdatedState(onDismiss)
    // Keyed on session, so a new session gets a fresh view and the effect below restarts for it.
    val keyboardView = remember(session) {
        GameKeyboardView(context) { input ->
            textInput.value(session, input)
            // The input is forwarded first, then RETURN also dismisses.
            if (input.key == "RETURN") dismiss.value()
        }
    }
    val windowManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    // A 1dp host view takes focus so the soft keyboard has a target to send input to.
    AndroidView(
        factory = { keyboardView },
        modifier = Modifier.size(1.dp),
    )
    DisposableEffect(keyboardView) {
        // Posting waits until the view is attached, so focus and showSoftInput have a window to
        // act on.
        keyboardView.post {
            keyboardView.requestFocus()
            windowManager.showSoftInput(
                keyboardView,
                InputMethodManager.SHOW_IMPLICIT,
            )
        }
        onDispose {
            windowManager.hideSoftInputFromWindow(
                keyboardView.windowToken,
                0,
            )
            keyboardView.clearFocus()
        }
    }
    BackHandler(enabled = true) { dismiss.value() }
}

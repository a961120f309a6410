/*
 * Turns a key event into a back action: an Escape event of any type except key-up calls onBack and
 * reports the event as handled.
 */
package com.pelririo.nelkano.ui.screens.modules

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

/** Backs out on Escape, handled on any event type except key-up. */
internal class EscapeKeyHandler(private val onBack: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Escape is detected by the key or by its code point.
        if (event.type != KeyEventType.KeyUp &&
            (event.key == Key.Escape || event.utf16CodePoint == 27)
        ) {
            onBack()
            return true
        }
        // Events that are not handled return false, so other handlers can still receive them.
        return false
    }
}

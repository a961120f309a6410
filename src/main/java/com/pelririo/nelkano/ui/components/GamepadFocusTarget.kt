/*
 * Holds the mutable state of one focusable gamepad element, keyed by token: whether it is enabled,
 * its geometry and grouping, and the callbacks run to focus, adjust, activate or trigger its
 * secondary action.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.ui.geometry.Rect
import com.pelririo.nelkano.application.GamepadUiAction

internal class GamepadFocusTarget(val token: Any) {
    var enabled: Boolean = true
    var navigation: Boolean = false
    var bounds: Rect? = null
    var layoutBounds: Rect? = null
    var section: GamepadFocusSection? = null
    var scrollGroup: GamepadScrollGroup? = null
    var horizontalRows: GamepadRows? = null
    var requestFocus: () -> Unit = {}
    /**
     * The default returns false, reporting the action as unhandled.
     */
    var adjust: (GamepadUiAction) -> Boolean = { false }
    var activate: (() -> Unit)? = null
    var secondary: (() -> Unit)? = null
}

package com.pelririo.nelkano.ui.screens.player

import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContribution
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Helpers that read a contribution's overlay placement into a ControlPosition
// and that launch an overlay action in a coroutine scope.

private fun UiContribution.controlPositionFor(index: Int, anchorId: String): ControlPosition {
    // Each field falls back to its own default, so a placement with only some keys still yields a
    // full position. A non-object entry throws here.
    val placement = placement[anchorId]?.jsonObject
    val x = placement?.get("x")?.jsonPrimitive?.floatOrNull ?: 0.5f
    // When no y is stored, controls stack downward by index: 0 gives 0.15, 1 gives 0.23. The cap
    // makes every index from 9 on share 0.85.
    val y = placement?.get("y")?.jsonPrimitive?.floatOrNull ?: (index * 0.08f + 0.15f).coerceAtMost(0.85f)
    val scale = placement?.get("scale")?.jsonPrimitive?.floatOrNull ?: 1f
    val visible = placement?.get("visible")?.jsonPrimitive?.booleanOrNull ?: true
    return ControlPosition(x = x, y = y, scale = scale, visible = visible)
}

private fun dispatchOverlayAction(
    scope: CoroutineScope,
    ui: ExtensionUi,
    session: SessionState.Active,
    module: String,
    id: String,
) {
    // Returns before dispatch runs or finishes.
    scope.launch {
        ui.overlayActionDispatcher.dispatch(
            session = session.session,
            sourceExtensionId = module,
            actionId = id,
        )
    }
}

package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.application.TouchControlEvent
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.sdk.EmptyExtensionUi
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.ui.NelkanoPresentation
import com.pelririo.nelkano.ui.LocalNelkanoPresentation
import com.pelririo.nelkano.ui.components.LocalGameKeyboardAvailable
import com.pelririo.nelkano.ui.theme.NelkanoColors
import kotlinx.serialization.json.jsonPrimitive

/**
 * Static locals: a changed value recomposes the whole subtree below its provider, which suits
 * flags that are set once.
 */
private val LocalTouchGameControlsVisible = staticCompositionLocalOf<Boolean> {
    localTouchGameControlsVisibleDefault()
}
private val LocalControllerOnly = staticCompositionLocalOf<Boolean> { localControllerOnlyDefault() }
private val LocalEmulationSpeedVisibleByDefault = staticCompositionLocalOf<Boolean> {
    localEmulationSpeedVisibleByDefaultDefault()
}

@Composable
fun PlayerCanvas(
    active: SessionState.Active?,
    modifier: Modifier,
    onKey: (Int, Boolean) -> Unit,
    onTouch: (Int, Int, Boolean) -> Unit,
    onAction: (String) -> Unit,
    stretch: Boolean,
    screenMode: Int,
    surfaceRenderer: @Composable (SurfaceReference, Modifier) -> Unit,
    extensions: ExtensionUi = EmptyExtensionUi,
    moduleButtons: List<ExtensionButton> = emptyList(),
    onModuleAction: (ExtensionButton) -> Unit = {},
    forceComposed: Boolean = false,
    onComposedPresentation: (Boolean) -> Unit = {},
    onTouchControl: ((TouchControlEvent) -> Unit)? = null,
    inputBlocked: Boolean = false,
    unreadMessages: Int = 0,
    onMessages: (() -> Unit)? = null,
    onViewCapture: (() -> Unit)? = null,
    controllerVideo: (@Composable (Modifier) -> Unit)? = null,
    controllerVideoAspectRatio: Float? = null,
    onNativeInput: ((String, String, Double) -> Unit)? = { _, _, _ -> },
) {
    val scope = rememberCoroutineScope()

    val presentation = LocalNelkanoPresentation.current
    val isAndroid = presentation == NelkanoPresentation.ANDROID
    // The Android presentation always reports a game keyboard; other presentations read it from
    // the composition local.
    val gameKeyboardAvailable = if (isAndroid) true else LocalGameKeyboardAvailable.current
    val touchGameControlsVisible = LocalTouchGameControlsVisible.current
    val controllerOnly = LocalControllerOnly.current
    val emulationSpeedVisibleByDefault = LocalEmulationSpeedVisibleByDefault.current
    val sortedModuleButtons = remember(moduleButtons) {
        // Sorting by "moduleId:id" gives a stable order independent of how modules registered, and
        // firstOrNull in the action callback then resolves duplicate matches the same way every
        // time.
        moduleButtons.sortedBy { it.contribution.moduleId.value + ":" + it.contribution.id }
    }
    val activeSessionId = active?.session?.id
    // Both are null when there is no active session, so the callbacks keyed on them are rebuilt
    // when a session starts or ends.
    val activeSessionGeneration = active?.session?.generation

    // The input callbacks are rebuilt whenever the session or its generation changes.
    val inputCallbacks = key(activeSessionId, activeSessionGeneration) {
        val currentOnKey = rememberUpdatedState(onKey)
        val currentOnAction = rememberUpdatedState(onAction)
        val currentOnModuleAction = rememberUpdatedState(onModuleAction)
        val currentModuleButtons = rememberUpdatedState(sortedModuleButtons)
        // The lambdas read the updated-state holders, so they pick up new onKey, onAction,
        // onModuleAction and button lists without being recreated within a session. Only a new
        // session id or generation rebuilds them, through the surrounding key.
        remember {
            val keyCallback = { key: Int, pressed: Boolean -> currentOnKey.value(key, pressed) }
            // A module button matches by its qualified contribution id or by its payload controlId;
            // anything else is forwarded as a plain action.
            val actionCallback = { id: String, action: String ->
                val button = currentModuleButtons.value.firstOrNull {
                    "module:" + it.contribution.moduleId.value + ":" + it.contribution.id == id ||
                        it.contribution.payload["controlId"]?.jsonPrimitive?.content == id
                }
                if (button == null) {
                    // No module button claims this id, so only the action string reaches onAction
                    // and the id is dropped.
                    currentOnAction.value(action)
                } else if (button.contribution.enabled) {
                    // A matching button that is disabled swallows the action: neither the module
                    // callback nor onAction is called.
                    currentOnModuleAction.value(button)
                }
            }
            keyCallback to actionCallback
        }
    }

    val bg = NelkanoColors.background
    // clipToBounds keeps the game surface and overlays from drawing past the canvas when the
    // surface is stretched or scaled.
    val gameModifier = modifier
        .background(bg)
        .clipToBounds()
        .semantics { testTag = "player-canvas" }

    BoxWithConstraints(gameModifier) { PlayerCanvasContent(active, sortedModuleButtons, extensions, emulationSpeedVisibleByDefault, controllerOnly, gameKeyboardAvailable, touchGameControlsVisible, screenMode, scope, forceComposed, onComposedPresentation, controllerVideoAspectRatio, onMessages, stretch, surfaceRenderer, onTouch, inputBlocked, bg, controllerVideo, inputCallbacks, onTouchControl, onNativeInput, onViewCapture, unreadMessages) }
}

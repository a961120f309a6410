/*
 * Shows a module's control editor as a full-screen dialog: the nodes, the preview flag and the
 * selection are read from the panel model, each node is drawn as a bordered box at its computed
 * bounds, and every gesture or button becomes a panel action. The dialog keeps only short-lived
 * state (the live drag preview, the open overlay, and the canvas size and window position), with
 * drag and overlay keyed on the module id. Every send goes through a State that holds the newest
 * onAction, so coroutines and handlers made in earlier compositions still reach the current
 * callback.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.ModulePanel
import com.pelririo.nelkano.ui.screens.player.editorControlBounds
import com.pelririo.nelkano.ui.theme.NelkanoColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.roundToInt

/**
 * A module's control editor: a panel whose model is an editing canvas (ControlLayouts.validateCanvas: orientation,
 * preview, scale levels, viewport, profiles, nodes with their bounds) over the whole app. The header, footer, binding
 * picker and system-buttons dialog send their messages to the module as panel actions; on the canvas a control is
 * dragged (drag start/end, with the moved controls' origins), pinched (zoom) or, with the gamepad, selected (a drag
 * that ends where it starts). The canvas size and its place in the window go to the module as "resize"; back is
 * "cancel". Everything the editor shows comes back from the module as a new model.
 */
@Composable
internal fun ControlEditorDialog(
    panel: ModulePanel,
    extensions: ExtensionUi,
    onAction: suspend (String, JsonObject) -> Unit,
) {
    // preview, nodes and viewport, and each node's id, kind and label, are required: getValue
    // throws when the model lacks one of them.
    val model = panel.model
    val preview = model.getValue("preview").jsonPrimitive.boolean
    val nodes = model.getValue("nodes").jsonArray.map { it.jsonObject }
    val scope = rememberCoroutineScope()
    // Long-lived gesture handlers read the newest onAction through this State without being
    // restarted.
    val emit = rememberUpdatedState(onAction)
    // Keyed on the module id, so a panel from another module starts with no drag preview and no
    // overlay.
    val drag = remember(panel.moduleId) { mutableStateOf<ControlDragPreview?>(null) }
    var overlay by remember(panel.moduleId) { mutableStateOf<ControlEditorOverlay?>(null) }
    // Both values are filled in by onGloballyPositioned and are zero until the first layout.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    var canvasPosition by remember { mutableStateOf(IntOffset.Zero) }
    val density = LocalDensity.current.density
    // Recomputed only when the model object or the density changes; each value holds left, top,
    // right and bottom in pixels, in the order Rect takes them.
    val bounds = remember(model, density) { editorControlBounds(model, density) }
    // Rebuilt on every composition and held as State, so the drag handler, remembered only per
    // preview flag, sees the current positions, kinds, selection, viewport and grid.
    val input = rememberUpdatedState(
        ControlDragInput(
            positions = bounds.mapValues { (_, value) -> Rect(value[0], value[1], value[2], value[3]) },
            playerBounds = bounds,
            collisionKinds = nodes.associate { it.getValue("id").jsonPrimitive.content to it.getValue("kind").jsonPrimitive.content },
            selected = model["selected"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content },
            viewport = model.getValue("viewport").jsonObject,
            grid = model["grid"] as? JsonObject,
        )
    )
    // Restarts on every size or position change, so the module gets a resize for the first real
    // layout and for each later one; the initial zero values also run it once.
    LaunchedEffect(canvasSize, canvasPosition) {
        ControlEditorResize(canvasSize.width, canvasSize.height, panel, canvasPosition.x, canvasPosition.y, scope, emit)(this)
    }
    // Back or a tap outside does not close anything here; it only sends "cancel" with an empty
    // object and leaves the rest to the module.
    PreviewAwareDialog(
        onDismissRequest = { controlEditorDialogSend(scope, emit, "cancel", buildJsonObject { }) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(Modifier.fillMaxSize().background(editorBackground()).padding(horizontal = 8.dp)) {
            // The header, binding picker, footer and overlay each get their own ControlEditorSend
            // built on the same scope and emit.
            ControlEditorHeader(panel, extensions, ControlEditorSend(scope, emit))
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onGloballyPositioned { coordinates ->
                        canvasSize = coordinates.size
                        // The window position is rounded to whole pixels, so 12.6, 40.4 becomes
                        // 13, 40.
                        canvasPosition = coordinates.positionInWindow().let { IntOffset(it.x.roundToInt(), it.y.roundToInt()) }
                    }
                    .pointerInput(preview, remember(preview) { ControlDragInputHandler(preview, scope, input, drag, emit) })
                    .pointerInput(preview, remember(preview) { ControlEditorZoomHandler(preview, scope, emit) })
            ) {
                // During a drag, the preview's bounds replace the model bounds for the ids it
                // moves; every other node keeps the model's.
                val moving = drag.value
                nodes.forEach { node ->
                    val id = node.getValue("id").jsonPrimitive.content
                    // A node with bounds in neither source is skipped, as is a node whose shown is
                    // explicitly false; a missing shown counts as shown.
                    val rect = (moving?.bounds(id) ?: input.value.positions[id]) ?: return@forEach
                    if (node["shown"]?.jsonPrimitive?.boolean == false) return@forEach
                    val label = node.getValue("label").jsonPrimitive.content
                    // Only an explicit true marks a node selected; a missing or false value does
                    // not.
                    val selected = node["selected"]?.jsonPrimitive?.boolean == true
                    // Gamepad activation sends a drag end at the node's model position, not its
                    // preview, so start and end match and the module reads it as a selection.
                    val original = input.value.positions.getValue(id)
                    // Pixel bounds become dp by dividing by the density, so 300px at density 2
                    // gives 150dp. A missing opacity means fully opaque, and gamepad focus is
                    // turned off in preview.
                    Box(
                        Modifier
                            .offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
                            .size((rect.width / density).dp, (rect.height / density).dp)
                            .alpha(node["opacity"]?.jsonPrimitive?.floatOrNull ?: 1f)
                            .border(if (selected) 2.dp else 1.dp, if (selected) NelkanoColors.primary else NelkanoColors.border)
                            .gamepadFocus(onActivate = { scope.launch { ControlEditorDragEnds(emit, id, original)(this) } }, enabled = !preview)
                            .semantics { contentDescription = label },
                        contentAlignment = Alignment.Center,
                    ) {
                        LocalizedText(label, color = NelkanoColors.text, fontSize = 10.sp, maxLines = 1)
                    }
                }
            }
            ControlBindingPicker(model, nodes, ControlEditorSend(scope, emit))
            ControlEditorFooter(panel, extensions, nodes, onButtons = { overlay = ControlEditorOverlay.SystemButtons }, send = ControlEditorSend(scope, emit))
        }
        // Only one overlay shows at a time; the system-buttons dialog can hand over to the icon
        // selection by replacing itself.
        when (overlay) {
            ControlEditorOverlay.SystemButtons -> ControlEditorButtonsDialog(
                panel,
                extensions,
                nodes,
                onClose = { overlay = null },
                onOpenIcons = { overlay = ControlEditorOverlay.SelectControl },
                send = ControlEditorSend(scope, emit),
            )
            // Icons for a control: with none selected the frame asks to select one first; else it names the selected ones.
            ControlEditorOverlay.SelectControl -> PreviewAwareDialog(onDismissRequest = { overlay = null }) {
                // With no selection the body is a fixed message; otherwise it lists the labels of
                // the nodes whose id is in the selection, joined by commas.
                NelkanoModalFrame(
                    title = ControlEditorDialogLabels.modulesTitle,
                    onClose = { overlay = null },
                    body = if (input.value.selected.isEmpty()) ControlEditorDialogLabels.noSelectionBody else { { LocalizedText(nodes.filter { it["id"]?.jsonPrimitive?.content in input.value.selected }.joinToString { it.getValue("label").jsonPrimitive.content }) } },
                )
            }
            null -> Unit
        }
    }
}

/**
 * The control editor dialog's routines shared by its gesture and effect handlers: each message
 * goes to the emit callback the dialog holds at the time of sending.
 */
internal fun controlEditorDialogEmit(emit: State<suspend (String, JsonObject) -> Unit>): suspend (String, JsonObject) -> Unit =
    emit.value

/**
 * Returns at once; emit is read only when the launched coroutine runs, so it uses the callback
 * current at that moment.
 */
internal fun controlEditorDialogSend(
    scope: CoroutineScope,
    emit: State<suspend (String, JsonObject) -> Unit>,
    type: String,
    payload: JsonObject
) {
    scope.launch { controlEditorDialogEmit(emit)(type, payload) }
}

/**
 * Passing null ends the live drag preview, and the boxes go back to the model bounds.
 */
internal fun controlEditorDialogClearDrag(drag: MutableState<ControlDragPreview?>, value: ControlDragPreview?) {
    drag.value = value
}

/** Sends the drag's start message and its closing phase at the final position, then clears the preview. */
internal suspend fun CoroutineScope.emitDragResult(
    startMessage: JsonObject,
    emit: State<suspend (String, JsonObject) -> Unit>,
    phase: String,
    finalPosition: Offset,
    drag: MutableState<ControlDragPreview?>
) = ControlEditorDragPhase(startMessage, emit, phase, finalPosition, drag)(this)

/*
 * Draws the chrome of a touch-control layout editor: a header, a footer and a system-buttons
 * dialog, all driven by a module panel's JSON model. Apart from a few local flags, these
 * composables keep no state of their own. They read `panel.model`, and they report every user
 * action through `send(name, payload)`, so what they show changes only when the panel's model
 * changes. Many keys are read with `!!`, so the model must carry fields such as preview,
 * topExpanded, profiles, orientation, selected, scaleLevel, scaleLevels and systemButtons. The
 * footer slider and the dialog's Controles toggle are the only values held locally.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.pelririo.nelkano.application.GamepadUiAction
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.ModuleId
import com.pelririo.nelkano.sdk.ModulePanel
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_reset
import com.pelririo.nelkano.ui.screens.player.playerSystemGlyph
import com.pelririo.nelkano.ui.screens.player.PlayerSystemControlVisual
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import com.pelririo.nelkano.ui.LocalNelkanoPresentation
import com.pelririo.nelkano.ui.systemAvailability

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import kotlin.math.roundToInt

@Composable
internal fun editorBackground(): Color = NelkanoColors.background

/**
 * Shared editor button. Tab buttons get a rounder 18dp shape and muted text until selected, and
 * selected buttons fill with the primary colour. When `content` replaces the text, `label` is
 * still used as the click label and content description, so icon-only buttons keep an accessible
 * name. `gamepadFocus(onActivate = onClick)` makes gamepad activation run the same callback as a
 * tap.
 */
@Composable
private fun EditorButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    tab: Boolean = false,
    content: @Composable (() -> Unit)? = null
) {
    val shape = SkinShape(if (tab) 18.dp else 8.dp)
    val background = if (selected) NelkanoColors.primary else NelkanoColors.surface
    val borderColor = if (selected) NelkanoColors.primary else NelkanoColors.border
    val textColor = when {
        selected -> NelkanoColors.onPrimary
        tab -> NelkanoColors.muted
        else -> NelkanoColors.text
    }
    Box(
        modifier
            .background(background, shape)
            .border(1.dp, borderColor, shape)
            .gamepadFocus(onActivate = onClick)
            .clickable(
                onClickLabel = label,
                role = Role.Button,
                onClick = onClick
            )
            .semantics { contentDescription = label }
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // Providing the colour here lets custom content pick it up. EditorIcon, for example, reads
        // `LocalContentColor.current` as its tint.
        CompositionLocalProvider(LocalContentColor provides textColor) {
            // `content?.invoke()` yields Unit when content exists, so the elvis falls back to the
            // text label only when content is null.
            content?.invoke() ?: LocalizedText(
                label,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Chooses an icon in priority order. Collapse and expand get drawn chevrons, reset gets the
 * bundled drawable, any other key uses a module asset from `model["toolbarAssets"][iconKey]`, and
 * the last fallback is the label's first character. For example, "grid" with no toolbar asset
 * shows "C" from "Cuadrícula".
 */
@Composable
private fun EditorIcon(
    panel: ModulePanel,
    ui: ExtensionUi,
    iconKey: String,
    label: String
) {
    // The safe cast treats a missing or non-object toolbarAssets as having no assets.
    val assets = panel.model["toolbarAssets"] as? JsonObject
    val asset = assets?.get(iconKey)?.jsonPrimitive?.content
    val tint = LocalContentColor.current
    when {
        iconKey == "collapse" || iconKey == "expand" -> Canvas(Modifier.size(20.dp)) {
            val center = size.width * .5f
            // Collapse puts the apex at 35% height with the arm ends at 65%, which gives a "^".
            // Expand mirrors that into a "v". On the 20dp canvas, collapse runs from (5dp,13dp) up
            // to (10dp,7dp) and back down to (15dp,13dp).
            val top = if (iconKey == "collapse") size.height * .35f else size.height * .65f
            val bottom = if (iconKey == "collapse") size.height * .65f else size.height * .35f
            drawLine(tint, Offset(size.width * .25f, bottom), Offset(center, top), 2.dp.toPx())
            drawLine(tint, Offset(center, top), Offset(size.width * .75f, bottom), 2.dp.toPx())
        }
        iconKey == "reset" -> InterfaceIcon(Res.drawable.ui_reset, null, Modifier.size(16.dp), tint)
        asset != null -> ModuleIcon(ui, panel.moduleId, asset, label, Modifier.size(18.dp), tint = tint, fit = true)
        else -> LocalizedText(label.take(1), color = tint)
    }
}

/**
 * Header in two parts. The first row (title, Save, Cancel) and the profile tab row appear only
 * while editing with the top expanded. The second row always shows: it holds the orientation tabs
 * and the chrome toggle while editing, or a spacer in preview, followed by the preview toggle.
 * Profile and orientation changes both send "switch", told apart only by the payload key.
 */
@Composable
internal fun ControlEditorHeader(
    panel: ModulePanel,
    extensions: ExtensionUi,
    send: (String, JsonObject) -> Unit
) {
    val model = panel.model
    val preview = model["preview"]!!.jsonPrimitive.boolean
    val topExpanded = model["topExpanded"]!!.jsonPrimitive.boolean
    val presentation = LocalNelkanoPresentation.current
    // The presentation decides whether the Switch system is offered; this flag filters the profile
    // tabs below.
    val allowSystemSwitch = presentation.systemAvailability.allows("switch")
    // The top rows need edit mode and an expanded top. This is the exact complement of the
    // condition that adds the second Cancel button below.
    if (!preview && topExpanded) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(
                Modifier
                    .weight(1f)
                    .padding(end = 10.dp),
                verticalArrangement = Arrangement.Top
            ) {
                LocalizedText(
                    "Editor de controles",
                    color = NelkanoColors.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                LocalizedText(
                    "Mueve y escala cada elemento",
                    color = NelkanoColors.muted,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
            EditorButton(
                "Guardar",
                { send("save", buildJsonObject { }) },
                Modifier.size(92.dp, 48.dp),
                selected = true
            )
            EditorButton(
                "Cancelar",
                { send("cancel", buildJsonObject { }) },
                Modifier
                    .padding(start = 6.dp)
                    .size(48.dp),
                content = { LocalizedText("\u00d7") }
            )
        }
        // Horizontal scroll lets an arbitrary number of profile tabs overflow the 42dp row without
        // squeezing.
        Row(
            Modifier
                .fillMaxWidth()
                .height(42.dp)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Switch profile is hidden when the presentation does not offer that system.
            model["profiles"]!!.jsonArray
                .filter { allowSystemSwitch || it.jsonObject["key"]?.jsonPrimitive?.content != "SWITCH" }
                .forEach { entry ->
                    val profile = entry.jsonObject
                    // Selection compares JsonElements structurally, so a model profile of "NES"
                    // matches a key primitive "NES". The key element is sent back unchanged as the
                    // "profile" payload.
                    EditorButton(
                        profile["label"]!!.jsonPrimitive.content,
                        { send("switch", buildJsonObject { put("profile", profile["key"]!!) }) },
                        Modifier
                            .padding(horizontal = 3.dp)
                            .height(32.dp),
                        selected = model["profile"] == profile["key"],
                        tab = true
                    )
                }
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (!preview) {
            // Each orientation tab takes equal weight. The value sent ("PORTRAIT" or "LANDSCAPE")
            // is the same string compared against `model["orientation"]`.
            val orientation = model["orientation"]!!.jsonPrimitive.content
            listOf(
                "PORTRAIT" to "Vertical",
                "LANDSCAPE" to "Horizontal"
            ).forEach { (value, title) ->
                EditorButton(
                    title,
                    { send("switch", buildJsonObject { put("orientation", value) }) },
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp)
                        .height(32.dp),
                    selected = orientation == value,
                    tab = true
                )
            }
            // The text label doubles as the accessible description of this icon-only button. It
            // shows the collapse chevron while the top is expanded and the expand chevron
            // otherwise.
            EditorButton(
                if (topExpanded) "Ocultar selector de sistemas" else "Mostrar selector de sistemas",
                { send("chrome", buildJsonObject { }) },
                Modifier
                    .padding(start = 4.dp)
                    .size(40.dp, 34.dp),
                content = {
                    EditorIcon(panel, extensions, if (topExpanded) "collapse" else "expand", "Selector")
                }
            )
        } else {
            // In preview the orientation controls disappear, so the spacer pushes the preview
            // toggle and Cancel to the right edge.
            Spacer(Modifier.weight(1f))
        }
        // The payload negates the model's current preview flag. The toggle therefore reflects the
        // model, and repeated taps before the model updates send the same value.
        EditorButton(
            if (preview) "Editar" else "Vista",
            { send("preview", buildJsonObject { put("enabled", !preview) }) },
            Modifier
                .padding(start = 6.dp)
                .size(68.dp, 34.dp),
            selected = preview
        )
        // Because this is the complement of the top-row condition, exactly one Cancel button is
        // visible in every combination of preview and topExpanded.
        if (preview || !topExpanded) {
            EditorButton(
                "Cancelar",
                { send("cancel", buildJsonObject { }) },
                Modifier
                    .padding(start = 6.dp)
                    .size(40.dp),
                content = { LocalizedText("\u00d7") }
            )
        }
    }
}

/**
 * Footer showing the selection label, a scale slider over indices into `scaleLevels`, and the
 * grid, system-buttons, optional pad and reset buttons. The slider works on level indices, not
 * scale factors. A drag is bracketed by "scale-begin" and "scale-end", with "scale" events only
 * when the rounded index changes.
 */
@Composable
internal fun ControlEditorFooter(
    panel: ModulePanel,
    extensions: ExtensionUi,
    nodes: List<JsonObject>,
    onButtons: () -> Unit,
    send: (String, JsonObject) -> Unit
) {
    val model = panel.model
    val selected = model["selected"]!!.jsonArray.map { it.jsonPrimitive.content }
    val level = model["scaleLevel"]!!.jsonPrimitive.int
    val levels = model["scaleLevels"]!!.jsonArray
    // Both values are keyed by moduleId, so switching to another module's panel resets the drag
    // flag and reseeds the slider from that model's level.
    var dragging by remember(panel.moduleId) { mutableStateOf(false) }
    var sliderValue by remember(panel.moduleId) { mutableFloatStateOf(level.toFloat()) }
    // Follow the model's level unless the user is currently dragging the slider.
    LaunchedEffect(level, selected) {
        if (!dragging) sliderValue = level.toFloat()
    }
    // Zero selected gives an empty line. One selected gives that node's label, or empty if no node
    // matches or it has no label. More gives a count, e.g. 3 → "3 elementos seleccionados".
    val selectedText = when (selected.size) {
        0 -> ""
        // Every node scanned must carry an "id", or the `!!` throws before a match is found.
        1 -> nodes.firstOrNull { it["id"]!!.jsonPrimitive.content == selected[0] }
            ?.get("label")?.jsonPrimitive?.content.orEmpty()
        else -> "${selected.size} elementos seleccionados"
    }
    LocalizedText(
        selectedText,
        color = NelkanoColors.muted,
        fontSize = 12.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .fillMaxWidth()
            .height(22.dp)
            .wrapContentHeight(Alignment.CenterVertically)
    )
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // `level` must be a valid index into scaleLevels. With levels [0.75, 1.0, 1.25] and level
        // 2, 1.25 × 100 rounds to 125, giving "Tamaño 125%".
        LocalizedText(
            if (selected.isEmpty()) "Tamaño" else "Tamaño ${(levels[level].jsonPrimitive.float * 100).roundToInt()}%",
            color = NelkanoColors.text,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier.width(80.dp)
        )
        // Range 0..n-1 with n-2 steps gives one stop per level. With 5 levels, the range is 0..4
        // with 3 inner steps, so the stops are 0, 1, 2, 3 and 4.
        Slider(
            value = sliderValue,
            onValueChange = { value ->
                if (!dragging) {
                    dragging = true
                    // Only the first change of a drag sends "scale-begin". The dragging flag also
                    // stops the LaunchedEffect above from overwriting the thumb mid-drag.
                    send("scale-begin", buildJsonObject { })
                }
                val previous = sliderValue.roundToInt()
                sliderValue = value
                val target = value.roundToInt()
                if (target != previous) {
                    // Sends only when the rounded index changes. Moving from 1.4 to 1.6 sends
                    // level 2, but moving from 1.6 to 1.8 sends nothing.
                    send("scale", buildJsonObject { put("level", target) })
                }
            },
            onValueChangeFinished = {
                dragging = false
                send("scale-end", buildJsonObject { })
            },
            enabled = selected.isNotEmpty(),
            valueRange = 0f..(levels.size - 1).toFloat(),
            steps = levels.size - 2,
            colors = SliderDefaults.colors(
                thumbColor = NelkanoColors.primary,
                activeTrackColor = NelkanoColors.primary
            ),
            thumb = {
                Box(
                    Modifier
                        .size(12.dp)
                        .background(
                            if (selected.isEmpty()) NelkanoColors.disabled else NelkanoColors.primary,
                            CircleShape
                        )
                )
            },
            track = {
                val primary = NelkanoColors.primary
                val border = NelkanoColors.border
                Canvas(Modifier
                    .fillMaxWidth()
                    .height(3.dp)) {
                    // The whole track is drawn in the border colour first, then the active part is
                    // overdrawn on top.
                    drawLine(border, Offset(0f, size.height / 2f), Offset(size.width, size.height / 2f), strokeWidth = size.height)
                    if (selected.isNotEmpty()) {
                        // The fill follows the local sliderValue, so it tracks the finger before
                        // the model answers. With 5 levels and sliderValue 2, x is width × 2 / 4,
                        // which is the midpoint.
                        val x = size.width * sliderValue / (levels.size - 1)
                        drawLine(primary, Offset(0f, size.height / 2f), Offset(x, size.height / 2f), strokeWidth = size.height)
                    }
                }
            },
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .gamepadFocus(
                    enabled = selected.isNotEmpty(),
                    onAdjust = { action ->
                        when (action) {
                            // Each left or right press moves one level, clamped to the ends, and
                            // sends a full begin, scale, end sequence. The module sees the press
                            // as a one-step drag. At level 0, LEFT still sends level 0.
                            GamepadUiAction.LEFT, GamepadUiAction.RIGHT -> {
                                val current = sliderValue.roundToInt()
                                val target = (current + if (action == GamepadUiAction.LEFT) -1 else 1)
                                    .coerceIn(0, levels.size - 1)
                                send("scale-begin", buildJsonObject { })
                                sliderValue = target.toFloat()
                                send("scale", buildJsonObject { put("level", target) })
                                send("scale-end", buildJsonObject { })
                                // Returns whether the action was handled: true for left and right,
                                // false for any other action.
                                true
                            }
                            else -> false
                        }
                    }
                )
                .semantics { contentDescription = "Tamaño de los controles" }
        )
        // Shows as selected only when `model["grid"]` is a JSON object. A missing value, JsonNull
        // or any primitive shows unselected.
        EditorButton(
            "Cuadrícula",
            { send("grid", buildJsonObject { }) },
            Modifier
                .padding(start = 4.dp)
                .size(38.dp, 36.dp),
            selected = model["grid"] is JsonObject,
            content = { EditorIcon(panel, extensions, "grid", "Cuadrícula") }
        )
        val buttons = model["systemButtons"]!!.jsonObject
        // The interpolation prints the JsonElements' `toString()`, so numeric counts read like
        // "Sys 6/8", while string primitives would appear with quotes.
        EditorButton(
            "Sys ${buttons["visible"]}/${buttons["total"]}",
            onButtons,
            Modifier
                .padding(start = 4.dp)
                .size(74.dp, 36.dp)
        )
        // The pad's buttons, when the module offers them: it answers with its own panel.
        if (model["padEditable"]?.jsonPrimitive?.booleanOrNull == true) EditorButton(
            "Mando",
            { send("pad", buildJsonObject { }) },
            Modifier
                .padding(start = 4.dp)
                .size(60.dp, 36.dp)
        )
        EditorButton(
            "Restablecer",
            { send("reset", buildJsonObject { }) },
            Modifier
                .padding(start = 4.dp)
                .size(38.dp, 36.dp),
            content = { EditorIcon(panel, extensions, "reset", "Restablecer") }
        )
    }
}

/**
 * Dialog listing SYSTEM_ACTION nodes as a four-column grid of toggle tiles. The Controles button
 * reveals a checkbox list of every other non-SCREEN node. Both paths send "visibility" with the
 * node's id and the requested value, and the tiles reflect it only after the model changes.
 * `showControls` is unkeyed local state, so it resets whenever the dialog leaves composition.
 */
@Composable
internal fun ControlEditorButtonsDialog(
    panel: ModulePanel,
    extensions: ExtensionUi,
    nodes: List<JsonObject>,
    onClose: () -> Unit,
    onOpenIcons: () -> Unit,
    send: (String, JsonObject) -> Unit
) {
    var showControls by remember { mutableStateOf(false) }
    PreviewAwareDialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        NelkanoModalFrame(
            title = { LocalizedText("Botones del sistema") },
            onClose = onClose,
            maxWidth = 420.dp,
            footer = {
                NelkanoModalActions {
                    EditorButton(
                        "Iconos",
                        onOpenIcons,
                        Modifier
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 12.dp)
                    )
                    EditorButton(
                        "Controles",
                        { showControls = !showControls },
                        Modifier
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 12.dp),
                        selected = showControls,
                    )
                }
            }) {
            // `chunked(4)` splits, for example, 6 system actions into rows of 4 and 2.
            nodes.filter { it["kind"]!!.jsonPrimitive.content == "SYSTEM_ACTION" }.chunked(4).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { node ->
                        SystemControlVisibilityTile(
                            node,
                            panel.moduleId,
                            extensions,
                            Modifier
                                .weight(1f)
                                .padding(3.dp)
                        ) { visible ->
                            send("visibility", buildJsonObject {
                                put("id", node["id"]!!)
                                put("visible", visible)
                            })
                        }
                    }
                    // Spacers fill a short last row so every tile keeps a quarter width. A row of
                    // 2 gets 2 spacers.
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            if (showControls) {
                // Lists every node kind except screens and system actions; the system actions
                // already appear as tiles above.
                nodes.filter { it["kind"]!!.jsonPrimitive.content !in listOf("SCREEN", "SYSTEM_ACTION") }.forEach { node ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The checked state comes from `node.value.visible`, which every listed
                        // node must carry.
                        GamepadCheckbox(
                            node["value"]!!.jsonObject["visible"]!!.jsonPrimitive.boolean,
                            {
                                send("visibility", buildJsonObject {
                                    put("id", node["id"]!!)
                                    put("visible", it)
                                })
                            }
                        )
                        LocalizedText(node["label"]!!.jsonPrimitive.content, color = NelkanoColors.text)
                    }
                }
            }
        }
    }
}

/**
 * Toggle tile for one system action. With an iconOwner, the icon is that module's "asset" path.
 * Otherwise a string "icon" becomes "assets/<icon>.png" under the editor's own module. The system
 * glyph takes precedence, then a PNG module icon, then a blank 30dp spacer that keeps tile heights
 * even.
 */
@Composable
private fun SystemControlVisibilityTile(
    node: JsonObject,
    id: ModuleId,
    ui: ExtensionUi,
    modifier: Modifier,
    onVisibilityChange: (Boolean) -> Unit
) {
    val visible = node["value"]!!.jsonObject["visible"]!!.jsonPrimitive.boolean
    val label = node["label"]!!.jsonPrimitive.content
    val iconOwner = (node["iconOwner"] as? JsonPrimitive)?.content?.let { ModuleId(it) }
    val iconAsset = if (iconOwner != null) {
        (node["asset"] as? JsonPrimitive)?.content
    } else {
        (node["icon"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { "assets/$it.png" }
    }
    val shape = SkinShape(8.dp)
    val glyph = playerSystemGlyph(node["action"]?.jsonPrimitive?.content, iconOwner?.value, iconAsset)
    val background = if (visible) NelkanoColors.primarySoft else NelkanoColors.surface
    val borderColor = if (visible) NelkanoColors.primary else NelkanoColors.border
    Column(
        modifier
            .heightIn(min = 78.dp)
            .background(background, shape)
            .border(1.dp, borderColor, shape)
            .gamepadFocus(onActivate = { onVisibilityChange(!visible) })
            .toggleable(
                value = visible,
                role = Role.Switch,
                onValueChange = onVisibilityChange
            )
            .padding(horizontal = 3.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        when {
            glyph != null -> PlayerSystemControlVisual(
                glyph,
                Modifier
                    .size(30.dp)
                    .clearAndSetSemantics { }
            )
            // Only assets ending in ".png" are drawn. An owner asset with another extension falls
            // through to the spacer, and without an owner the editor module's id is used.
            iconAsset?.endsWith(".png") == true -> ModuleIcon(
                ui,
                iconOwner ?: id,
                iconAsset,
                label,
                Modifier
                    .size(30.dp)
                    .clearAndSetSemantics { },
                fit = true
            )
            else -> Spacer(Modifier.height(30.dp))
        }
        // `minLines` of 2 keeps tiles in a row the same height whether their labels wrap to one
        // line or two.
        LocalizedText(
            label,
            color = NelkanoColors.text,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            minLines = 2,
            lineHeight = 12.sp,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth()
        )
        // Small state dot: primary when the control is visible, muted when hidden.
        Box(
            Modifier
                .size(5.dp)
                .background(
                    if (visible) NelkanoColors.primary else NelkanoColors.muted,
                    CircleShape
                )
        )
    }
}

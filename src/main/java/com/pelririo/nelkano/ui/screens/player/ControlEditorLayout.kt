/*
 * Turns a JSON layout model into editor bounds for each control. Nodes are parsed into
 * PlayerControl values, and module nodes also supply default positions for the current
 * orientation. Those defaults feed the layout helpers that place rectangles inside the model's
 * virtual viewport. Each rectangle is then shifted by the viewport's left and top and multiplied
 * by its scale.
 */
package com.pelririo.nelkano.ui.screens.player

import kotlin.math.roundToInt
import kotlinx.serialization.json.*

fun editorControlBounds(
    model: JsonObject,
    density: Float,
): Map<String, List<Float>> {
    // A missing, non-positive or non-finite screenRatio returns an empty map before anything else
    // is read. Other required keys throw through getValue when absent.
    val screenRatio = model["screenRatio"]?.jsonPrimitive?.floatOrNull
        ?.takeIf { it > 0f && it.isFinite() }
        ?: return emptyMap()
    val system = model.getValue("profile").jsonPrimitive.content
    val orientation = model.getValue("orientation").jsonPrimitive.content
    val portrait = orientation == "PORTRAIT"
    val viewport = model.getValue("viewport").jsonObject
    // Rounding and clamping to at least 1 keeps a zero or fractional viewport from giving the
    // layout helpers an empty area.
    val width = viewport.getValue("virtualWidth").jsonPrimitive.float.roundToInt().coerceAtLeast(1)
    val height = viewport.getValue("virtualHeight").jsonPrimitive.float.roundToInt().coerceAtLeast(1)
    val left = viewport.getValue("left").jsonPrimitive.float
    val top = viewport.getValue("top").jsonPrimitive.float
    val scale = viewport.getValue("scale").jsonPrimitive.float
    val moduleDefaults = linkedMapOf<String, ControlPosition>()
    // Each node's single stored value is used for both portrait and landscape, so later reads of
    // portrait see it in either orientation. For RPG_MAKER, SAVE and LOAD actions are dropped
    // afterwards.
    val controls = model.getValue("nodes").jsonArray.map { item ->
        val node = item.jsonObject
        val id = node.getValue("id").jsonPrimitive.content
        // Only "module:" ids record defaults, taken from the entry keyed by the orientation
        // string. Nodes without that entry add nothing.
        if (id.startsWith("module:")) {
            node["defaults"]?.jsonObject?.get(orientation)
                ?.jsonObject?.let { moduleDefaults[id] = it.toEditorPosition() }
        }
        val position = node.getValue("value").jsonObject.toEditorPosition()
        PlayerControl(
            profile = system,
            id = id,
            label = node.getValue("label").jsonPrimitive.content,
            kind = node.getValue("kind").jsonPrimitive.content,
            input = node["input"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            action = node["action"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            icon = node["icon"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            width = node["widthDp"]?.jsonPrimitive?.floatOrNull ?: 44f,
            height = node["heightDp"]?.jsonPrimitive?.floatOrNull ?: 44f,
            portrait = position,
            landscape = position,
        )
    }.filterNot { system == "RPG_MAKER" && it.action in setOf("SAVE", "LOAD") }
    val visibleControls = controls.filter { it.kind != "SCREEN" && it.portrait.visible }
    // For systems other than NDS and N3DS this is empty, which keeps splitRectangles empty too.
    val physicalRectangles = if (system in setOf("NDS", "N3DS")) {
        controlRectangles(visibleControls, width, height, density, portrait, moduleDefaults)
    } else {
        emptyMap()
    }
    val splitRectangles = if (physicalRectangles.isNotEmpty()) {
        dualScreenRectangles(system, width, height, density, portrait, controls, physicalRectangles)
    } else {
        emptyList()
    }
    val screenControl = controls.firstOrNull { it.kind == "SCREEN" }
    val customScreen = screenControl?.let {
        !usesDefaultControlPosition(it, portrait)
    } ?: false
    // This is null when no SCREEN control exists. CHIP8 with an unmoved screen fits its video
    // around the control rectangles with a 4dp gap, so density 2.5 gives 10px.
    val defaultScreen = screenControl?.let {
        val square = system == "NDS" || system == "N3DS"
        val chip8Window = if (system == "CHIP8" && !customScreen) {
            chip8VideoRectangle(
                width,
                height,
                controlRectangles(
                    visibleControls,
                    width,
                    height,
                    density,
                    portrait,
                    moduleDefaults,
                ).values,
                (4 * density).roundToInt(),
            )
        } else {
            null
        }
        chip8Window ?: playerScreenRectangle(
            width,
            height,
            portrait,
            screenRatio,
            it.portrait,
            square,
            customScreen,
        )
    }
    // A performance layout exists only with a screen and a visible sys-fps control. Its bar is
    // passed on so the default rectangles can take it into account.
    val performanceLayout = defaultScreen
        ?.let { screen ->
            visibleControls.firstOrNull { it.id == "sys-fps" }
                ?.let { performance ->
                    playerPerformanceLayout(screen, performance.portrait, width, height, density, portrait)
                }
        }
    val defaultRectangles = controlRectangles(
        visibleControls,
        width,
        height,
        density,
        portrait,
        moduleDefaults,
        performanceLayout?.bar,
    )
    return buildMap<String, List<Float>> {
        controls.forEach { control ->
            val rectangle = when {
                // Index 0 is the top screen and index 1 the bottom. Otherwise both ids fall to the
                // general SCREEN case.
                control.id == "screen-top" && splitRectangles.isNotEmpty() -> splitRectangles[0]
                control.id == "screen-bottom" && splitRectangles.isNotEmpty() -> splitRectangles[1]
                control.kind == "SCREEN" -> performanceLayout?.screen ?: defaultScreen
                control.id == "sys-fps" -> performanceLayout?.bar
                else -> defaultRectangles[control.id]
            } ?: if (performanceLayout != null && control.kind == "SYSTEM_ACTION") {
                // When a performance layout exists, a SYSTEM_ACTION control with no rectangle is
                // left out instead of falling back.
                return@forEach
            } else {
                // The fallback places the control from its own position alone.
                controlRectangle(control, width, height, density, portrait)
            }
            // Each virtual coordinate is scaled and then offset. For example, left 10, scale 2 and
            // x 30 give 70.
            put(
                control.id,
                listOf(
                    left + rectangle[0] * scale,
                    top + rectangle[1] * scale,
                    left + rectangle[2] * scale,
                    top + rectangle[3] * scale,
                ),
            )
        }
    }
}

/**
 * A missing key throws, and so does a value that isn't a number or boolean.
 */
private fun JsonObject.toEditorPosition() =
    ControlPosition(
        x = getValue("x").jsonPrimitive.float,
        y = getValue("y").jsonPrimitive.float,
        scale = getValue("scale").jsonPrimitive.float,
        visible = getValue("visible").jsonPrimitive.boolean,
    )

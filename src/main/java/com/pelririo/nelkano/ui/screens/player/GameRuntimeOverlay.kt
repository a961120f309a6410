/*
 * Draws game-supplied JSON nodes as sprites, labels and buttons over a player view whose logical
 * size is width by height, scaled to the space available. GameRuntimeOverlay picks the top-level
 * nodes and asks OverlayMotion for a target position and duration. It animates toward that target,
 * then projectOverlayPoint subtracts a camera position read from the registers map. Each visible
 * node and its children, found by overlayChildren and placed relative to the parent's projected
 * point, are drawn by RuntimeOverlayVisual. Taps on clickable nodes report the node's module and
 * id through onAction.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.ui.components.decodeModuleImage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.io.encoding.Base64
import kotlin.time.TimeSource

/**
 * Converts a node position into overlay coordinates. With no camera the point passes through
 * unchanged. With a camera both register values must be present, otherwise null is returned and
 * the caller hides the node.
 */
fun projectOverlayPoint(
    x: Float,
    y: Float,
    camera: OverlayCamera?,
    registers: Map<Int, Int>,
): Offset? {
    if (camera == null) return Offset(x, y)
    val xi = registers[camera.xAddress] ?: return null
    val yi = registers[camera.yAddress] ?: return null
    // Camera position closest to the register value on an axis that wraps every `modulus` units.
    fun axis(f: Float, v: Int): Float {
        val m = camera.modulus
        // The double modulo keeps fixed in 0 to m-1 even for negative f, because Kotlin's % keeps
        // the sign of the dividend; for example f=-3 and m=256 give -3, then 253.
        val fixed = ((f.toInt() % m) + m) % m
        // c is v minus fixed, wrapped into about -m/2 to m/2. For example m=256, f=10, v=250:
        // 250-10+128=368, 368%256=112, 112-128=-16, so axis returns -6, a step back of 16 rather
        // than forward 240.
        val c = (v - fixed + m / 2).let { ((it % m) + m) % m - m / 2 }
        return f + c
    }
    // Subtracting the camera position moves the point into screen space.
    return Offset(x - axis(camera.x, xi), y - axis(camera.y, yi))
}

@Composable
fun GameRuntimeOverlay(
    nodes: JsonArray,
    modifier: Modifier,
    width: Int,
    height: Int,
    registers: Map<Int, Int> = emptyMap(),
    onAction: (module: String, id: String) -> Unit = { _, _ -> },
) {
    if (nodes.isEmpty()) return
    BoxWithConstraints(modifier) {
        // sx and sy are Dp per logical unit, so logical coordinates multiplied by them give
        // on-screen offsets.
        val sx = maxWidth / width
        val sy = maxHeight / height
            // Picture-in-picture nodes and nodes with a parentId are left out here; children are
            // drawn later together with their parent.
            val topLevel = nodes.filter {
                it.jsonObject["presentation"]?.jsonPrimitive?.content != "picture-in-picture" &&
                    !it.jsonObject.containsKey("parentId")
            }
            for ((index, element) in topLevel.withIndex()) {
                val obj = element.jsonObject
                val ownerKey = obj["_module"]?.jsonPrimitive?.content
                // Falling back to the index keeps the key stable only while the order of nodes
                // without an id stays the same.
                val itemKey = obj["id"]?.jsonPrimitive?.content ?: index
                // Keying by module and id keeps each node's remembered motion and animation state
                // with the same node when the list reorders.
                key(ownerKey, itemKey) {
                    val baseX = obj.getValue("x").jsonPrimitive.float
                    val baseY = obj.getValue("y").jsonPrimitive.float
                    val camera = obj["camera"]?.jsonObject?.let {
                        OverlayCamera(
                            xAddress = it.getValue("xAddress").jsonPrimitive.int,
                            yAddress = it.getValue("yAddress").jsonPrimitive.int,
                            x = it.getValue("x").jsonPrimitive.float,
                            y = it.getValue("y").jsonPrimitive.float,
                            modulus = it.getValue("modulus").jsonPrimitive.int,
                        )
                    }
                    val motion = remember { OverlayMotion() }
                    // The time mark is taken when the node first enters composition, and target
                    // receives the milliseconds elapsed since then.
                    val elapsed = remember { TimeSource.Monotonic.markNow() }
                    // target is recomputed only when the base position or camera changes, so
                    // recompositions caused by register updates alone do not call the motion
                    // again.
                    val target = remember(baseX, baseY, camera) {
                        motion.target(baseX, baseY, camera, elapsed.elapsedNow().inWholeMilliseconds)
                    }
                    // Both animatables start at the first target, so a new node appears in place
                    // without sliding in.
                    val animatedX = remember { Animatable(target.point.x) }
                    val animatedY = remember { Animatable(target.point.y) }
                    // Because the effect is keyed on the target point, a new point cancels the
                    // running animation and restarts from the current animated values. Nodes
                    // without a camera always snap, and coroutineScope runs both axes together
                    // over the same linear duration.
                    LaunchedEffect(target.point) {
                        // Large jumps are snapped instead of animated.
                        if (camera == null ||
                            kotlin.math.abs(animatedX.value - target.point.x) > 128f ||
                            kotlin.math.abs(animatedY.value - target.point.y) > 128f
                        ) {
                            animatedX.snapTo(target.point.x)
                            animatedY.snapTo(target.point.y)
                        } else coroutineScope {
                            launch {
                                animatedX.animateTo(
                                    target.point.x,
                                    tween(target.durationMs, easing = LinearEasing),
                                )
                            }
                            launch {
                                animatedY.animateTo(
                                    target.point.y,
                                    tween(target.durationMs, easing = LinearEasing),
                                )
                            }
                        }
                    }
                    // Projection uses the camera held in target rather than the one just parsed.
                    val point = projectOverlayPoint(
                        x = animatedX.value,
                        y = animatedY.value,
                        camera = target.camera,
                        registers = registers,
                    )
                    val spriteW = obj["width"]?.jsonPrimitive?.float ?: 16f
                    val spriteH = obj["height"]?.jsonPrimitive?.float ?: 32f
                    // Nodes more than one sprite size outside the logical area are skipped. The
                    // margin keeps sprites that are partly on screen visible.
                    // A non-local return from key {} here compiles to an unloadable class, so the
                    // skip is a condition.
                    if (point != null && point.x > -spriteW && point.x < width + spriteW &&
                            point.y > -spriteH && point.y < height + spriteH
                    ) Box(Modifier.fillMaxSize()) {
                    // The full-size Box gives the node and its children a shared origin at the
                    // overlay's top-left, so their offsets are absolute.
                    RuntimeOverlayVisual(obj, point, sx, sy, onAction)
                    for ((childIndex, child) in overlayChildren(nodes, obj).withIndex()) {
                        val childKey = child["id"]?.jsonPrimitive?.content ?: childIndex
                        key(childKey) {
                            val local = Offset(
                                child.getValue("x").jsonPrimitive.float,
                                child.getValue("y").jsonPrimitive.float,
                            )
                            // Child x and y are logical offsets added to the parent's projected
                            // point, so children follow the parent's animation and camera.
                            RuntimeOverlayVisual(child, point + local, sx, sy, onAction)
                        }
                    }
            }
        }
        }
    }
}

/**
 * Children must carry the parent's id as parentId, the same _module element (both absent counts as
 * equal) and the same screen, where a missing screen counts as 0. A parent without an id has no
 * children.
 */
fun overlayChildren(nodes: JsonArray, parent: JsonObject): List<JsonObject> {
    val parentId = parent["id"]?.jsonPrimitive?.content ?: return emptyList()
    return nodes.map { it.jsonObject }.filter {
        it["parentId"]?.jsonPrimitive?.content == parentId &&
            it["_module"] == parent["_module"] &&
            (it["screen"]?.jsonPrimitive?.int ?: 0) == (parent["screen"]?.jsonPrimitive?.int ?: 0)
    }
}

@Composable
private fun RuntimeOverlayVisual(
    obj: JsonObject,
    point: Offset,
    sx: Dp,
    sy: Dp,
    onAction: (module: String, id: String) -> Unit,
) {
            // A node is clickable only when it has _module, id and actionId; otherwise the
            // modifier is empty.
            val action = obj["_module"]?.jsonPrimitive?.content?.let { module ->
                obj["id"]?.jsonPrimitive?.content?.let { id ->
                    if (obj["actionId"] != null) Modifier.clickable(role = Role.Button) { onAction(module, id) } else Modifier
                }
            } ?: Modifier
            val w = obj["width"]?.jsonPrimitive?.float ?: 16f
            val h = obj["height"]?.jsonPrimitive?.float ?: 32f
            val encoded = obj["image"]?.jsonPrimitive?.content
            // Decoding is cached per encoded string. A blank string, or any exception in Base64 or
            // image decoding, leaves bitmap null, and the placeholder circle is drawn instead.
            val bitmap = remember(encoded) {
                encoded?.let {
                    try { if (it.isBlank()) null else decodeModuleImage(Base64.Default.decode(it)) } catch (e: Exception) { null }
                }
            }
            val module = obj["_module"]?.jsonPrimitive?.content
            val id = obj["id"]?.jsonPrimitive?.content
            if (obj["presentation"]?.jsonPrimitive?.content == "view-button" && module != null && id != null) {
                    // This button's offset subtracts fixed 16 and 42 dp that are not scaled by sx
                    // and sy.
                    RuntimeViewButton(obj, Modifier.offset(
                        x = point.x * sx - 16.dp,
                        y = point.y * sy - 42.dp,
                    ), onClick = { onAction(module, id) })
            } else {
            if (obj["labelOnly"]?.jsonPrimitive?.booleanOrNull != true) {
            // The point is the sprite's bottom-centre: with w=16, h=32 at (100, 50), the canvas
            // spans x 92 to 108 and y 18 to 50 in logical units.
            Canvas(
                modifier = Modifier
                    .offset(x = (point.x - w / 2) * sx, y = (point.y - h) * sy)
                    .size(width = w * sx, height = h * sy)
                    .then(action),
            ) {
                // coerceAtLeast(1) avoids a zero destination size when the canvas is smaller than
                // one pixel.
                if (bitmap != null) drawImage(
                    bitmap,
                    dstSize = IntSize(
                        size.width.toInt().coerceAtLeast(1),
                        size.height.toInt().coerceAtLeast(1),
                    ),
                ) else drawCircle(
                    color = Color(0xFFBB33FF),
                    radius = size.width * .35f,
                    center = Offset(size.width * .5f, size.height * .75f),
                )
            }
            }
            val label = obj["label"]?.jsonPrimitive?.content.orEmpty()
            if (label.isNotBlank()) {
                val labelW = obj["textWidth"]?.jsonPrimitive?.float ?: 96f
                // Any of textWidth, fontSize or maxLines switches the label to a panel style:
                // placed at the point, with a dark background, padding, 16 sp text and up to 8
                // lines. Otherwise the label is a single 9 sp line placed 8 units above the
                // sprite's top.
                val ui = obj.containsKey("textWidth") || obj.containsKey("fontSize") || obj.containsKey("maxLines")
                val labelY = if (ui) point.y else point.y - h - 8f
                val boxModifier = Modifier
                    .offset(x = (point.x - labelW / 2) * sx, y = labelY * sy)
                    .width(labelW * sx)
                    .background(colorOf(obj, "backgroundColor", if (ui) Color(0xCC000000) else Color.Transparent))
                    .then(action)
                    .padding(if (ui) 4.dp else 0.dp)
                Box(boxModifier, contentAlignment = Alignment.Center) {
                    Text(
                        text = label,
                        color = colorOf(obj, "textColor", Color.White),
                        fontSize = (obj["fontSize"]?.jsonPrimitive?.float ?: if (ui) 16f else 9f).sp,
                        maxLines = obj["maxLines"]?.jsonPrimitive?.int ?: if (ui) 8 else 1,
                    )
                }
            }
            }
}

/**
 * The text after an optional '#' is read as a hex Long and passed to Color, which takes alpha from
 * the top byte, so "#CC000000" is black at about 80% alpha. Missing or non-hex values give the
 * fallback.
 */
private fun colorOf(obj: JsonObject, key: String, fallback: Color): Color =
    obj[key]?.jsonPrimitive?.content?.removePrefix("#")?.toLongOrNull(16)?.let(::Color) ?: fallback

package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.SurfaceReference
import kotlinx.serialization.json.JsonArray

// Draws the video layer: a single screen or the dual screen layout, with its
// touch handling and runtime overlays.
@Composable
private fun PlayerVideoLayer(
    active: SessionState.Active,
    bounds: IntArray,
    density: Float,
    portrait: Boolean,
    screenMode: Int,
    stretchViewport: Boolean,
    surface: @Composable (SurfaceReference, Modifier) -> Unit,
    runtimeNodes: JsonArray,
    onRuntimeEvent: (String, String?) -> Unit,
    onTouch: (Int, Int, Boolean) -> Unit,
    measurePerformance: Boolean,
    performanceTimesNs: PlayerFrameTimes,
    dualBounds: List<IntArray>,
    canvasWidthPx: Int,
    canvasHeightPx: Int,
    inputBlocked: Boolean,
    dualBorderColor: Color
) {
    val bitmapState = LocalPlayerBitmapState.current
    // A bitmap frame from a different session is ignored, so a stale frame never shows after a
    // session switch.
    val liveFrame = bitmapState?.value?.takeIf { candidate -> candidate.session == active.session }
    val frameSource = liveFrame?.frame ?: active.frame
    val surfaceFrame = frameSource?.surface
    val frameScreens = frameSource?.screens.orEmpty()
    val dualActive = frameScreens.size == 2 && screenMode == 0
    val frameScreen = playerVideoScreen(frameSource, screenMode)
    val shader = active.graphicsShaders.singleOrNull()
    val registers = frameSource?.displayRegisters.orEmpty()
    // Timings are drawn only for frames rendered in Compose. Nothing is drawn when a native
    // surface is in use or while paused.
    val showFpsOverlay = measurePerformance && !active.paused && frameSource != null && surfaceFrame == null
    // The dual layout needs exactly two slot rectangles. Otherwise it falls through to the
    // single-box layout below, which still handles two screens.
    if (dualActive && dualBounds.size == 2) {
        // The swap resets to unswapped whenever the session or screen mode changes.
        val swapped = remember(active.session, screenMode) { mutableStateOf(false) }
        val order = if (swapped.value) listOf(1, 0) else listOf(0, 1)
        val slots = dualBounds.mapIndexed { slot, bound ->
            val screen = frameScreens[order[slot]]
            // Each slot is fitted to the aspect ratio of the screen shown in it, not to the slot's
            // own shape, so swapping can move the letterboxing.
            fitLcdInSlot(bound, screen.width.toFloat() / screen.height.toFloat())
        }
        if (surfaceFrame != null) {
            // slotOrder maps each screen index to the slot showing it, so the regions passed on
            // stay in screen order (primary first) even while swapped. With order [1, 0], screen 0
            // sits in slot 1 and slotOrder is [1, 0].
            val slotOrder = order.indices.sortedBy { screenIndex -> order[screenIndex] }
            val orderedRegions = slotOrder.map { slot -> slots[slot] }
            surface(
                surfaceFrame.copy(
                    portrait = portrait,
                    screenMode = 0,
                    regions = orderedRegions.flatMap { slot ->
                        listOf(
                            slot[0] / canvasWidthPx.toFloat(),
                            slot[1] / canvasHeightPx.toFloat(),
                            slot[2] / canvasWidthPx.toFloat(),
                            slot[3] / canvasHeightPx.toFloat()
                        )
                    }
                ),
                Modifier.requiredSize((canvasWidthPx / density).dp, (canvasHeightPx / density).dp).semantics {
                    testTag = "player-native-dual-screen"
                }
            )
            Canvas(
                modifier = Modifier.requiredSize((canvasWidthPx / density).dp, (canvasHeightPx / density).dp),
                onDraw = {
                    val borderPath = Path().apply { addRect(Rect(0f, 0f, size.width, size.height)) }
                    val screenPaths = slots.map { slot ->
                        Path().apply {
                            // Slot rectangles are in canvas pixels, the same space as size here,
                            // so no density scaling is needed.
                            addRect(Rect(slot[0].toFloat(), slot[1].toFloat(), slot[2].toFloat(), slot[3].toFloat()))
                        }
                    }
                    val screensPath = Path.combine(
                        PathOperation.Union,
                        screenPaths[0],
                        screenPaths[1]
                    )
                    drawPath(
                        path = Path.combine(PathOperation.Difference, borderPath, screensPath),
                        color = dualBorderColor
                    )
                }
            )
        }
        for (slot in slots.indices) {
            val bound = slots[slot]
            val screenIndex = order[slot]
            val screen = frameScreens[screenIndex]
            val interactive = !active.paused && !inputBlocked
            Box(
                modifier = Modifier
                    .offset { IntOffset(bound[0], bound[1]) }
                    .requiredSize(((bound[2] - bound[0]) / density).dp, ((bound[3] - bound[1]) / density).dp)
                    .semantics { testTag = if (screenIndex == 0) "player-screen" else "player-secondary-screen" }
            ) {
                // The secondary screen takes touch input; tapping the primary one swaps the screens.
                val touchModifier = if (screenIndex == 1) {
                    Modifier.lcdTouch(interactive, screen.width, screen.height, onTouch)
                } else {
                    // Keying on swapped.value restarts the tap detector after each swap, so the
                    // handler reads the current state instead of the one captured when it started.
                    Modifier.pointerInput(interactive, swapped.value) {
                        if (interactive) {
                            detectTapGestures(onTap = {
                                onTouch(0, 0, false)
                                swapped.value = !swapped.value
                            })
                        }
                    }
                }
                if (surfaceFrame == null) {
                    FrameSurface(screen, Modifier.fillMaxSize().gameShader(shader).then(touchModifier), false, onTouch)
                } else {
                    // With a native surface the screens are drawn underneath, and this empty box
                    // only carries the touch handling.
                    Box(Modifier.fillMaxSize().then(touchModifier))
                }
                GameRuntimeOverlay(
                    screenRuntimeOverlays(runtimeNodes, screenIndex),
                    Modifier.fillMaxSize(),
                    screen.width,
                    screen.height,
                    registers,
                    onRuntimeEvent
                )
            }
        }
        if (showFpsOverlay) {
            // The frame is copied to a local so the draw lambda uses the value from this
            // composition.
            val frame = liveFrame
            Canvas(
                modifier = Modifier.size(1.dp),
                onDraw = { drawFrameTimings(performanceTimesNs, frame, frameSource, active) }
            )
        }
        // The single-screen layout below must not be composed as well.
        return
    }
    Box(
        modifier = Modifier.offset { IntOffset(bounds[0], bounds[1]) }
            .wrapContentSize(Alignment.TopStart, unbounded = true)
            .then(
                if (showFpsOverlay) {
                    Modifier.drawWithContent {
                        drawContent()
                        drawFrameTimings(performanceTimesNs, liveFrame, frameSource, active)
                    }
                } else {
                    Modifier
                }
            )
    ) {
        val frameModifier = Modifier.requiredSize(
            ((bounds[2] - bounds[0]) / density).dp,
            ((bounds[3] - bounds[1]) / density).dp
        ).semantics { testTag = "player-screen" }
        when {
            surfaceFrame != null -> surface(
                surfaceFrame.copy(portrait = portrait, screenMode = screenMode),
                frameModifier
            )
            dualActive -> {
                if (portrait) {
                    Column(frameModifier) {
                        frameScreens.forEachIndexed { index, screen ->
                            Box(Modifier.weight(screen.height.toFloat()).fillMaxWidth()) {
                                // Only the second screen takes touch, and only while running.
                                FrameSurface(screen, Modifier.fillMaxSize().gameShader(shader), index == 1 && !active.paused, onTouch)
                                GameRuntimeOverlay(
                                    screenRuntimeOverlays(runtimeNodes, index),
                                    Modifier.fillMaxSize(),
                                    screen.width,
                                    screen.height,
                                    registers,
                                    onRuntimeEvent
                                )
                            }
                        }
                    }
                } else {
                    Row(frameModifier) {
                        frameScreens.forEachIndexed { index, screen ->
                            Box(Modifier.weight(screen.width.toFloat()).fillMaxHeight()) {
                                FrameSurface(screen, Modifier.fillMaxSize().gameShader(shader), index == 1 && !active.paused, onTouch)
                                GameRuntimeOverlay(
                                    screenRuntimeOverlays(runtimeNodes, index),
                                    Modifier.fillMaxSize(),
                                    screen.width,
                                    screen.height,
                                    registers,
                                    onRuntimeEvent
                                )
                            }
                        }
                    }
                }
            }
            frameScreen != null -> FrameSurface(
                frameScreen,
                frameModifier.gameShader(shader),
                !active.paused &&
                    active.capabilities.contains(CoreCapability.TOUCH_INPUT) &&
                    (frameScreens.isEmpty() || screenMode == 2),
                onTouch,
                stretchViewport && frameScreens.isEmpty()
            )
        }
        if (!dualActive) {
            // In screenMode 2 the overlays for the second screen are shown.
            val runtimeIndex = if (frameScreens.isNotEmpty() && screenMode == 2) 1 else 0
            GameRuntimeOverlay(
                screenRuntimeOverlays(runtimeNodes, runtimeIndex),
                frameModifier,
                frameScreen?.width ?: 240,
                frameScreen?.height ?: 160,
                registers,
                onRuntimeEvent
            )
        }
    }
}

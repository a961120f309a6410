/*
 * Renders a running game session's video and turns player input into key, touch and action
 * callbacks. PlayerCanvas reads presentation flags from composition locals and builds key and
 * action callbacks that are rebuilt per session and generation. It passes everything to
 * PlayerCanvasContent inside a clipped BoxWithConstraints. PlayerVideoLayer picks a source for
 * each frame (a native surface or software frames, one screen or two), places it in pixel bounds,
 * and attaches touch handling and runtime overlays. FrameSurface scales software frames to fit.
 * The top-level helpers map system ids and input names to profile names and key codes, and decide
 * whether the generic engine control layout applies.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.pelririo.nelkano.domain.VideoFrame
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.application.TouchControlEvent
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.GameSystems
import com.pelririo.nelkano.domain.NativePlayerProfile
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.sdk.EmptyExtensionUi
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.SdkSessionReference
import com.pelririo.nelkano.sdk.UiContribution
import com.pelririo.nelkano.ui.LocalNelkanoPresentation
import com.pelririo.nelkano.ui.NelkanoPresentation
import com.pelririo.nelkano.ui.components.LocalGameKeyboardAvailable
import com.pelririo.nelkano.ui.theme.NelkanoColors
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Static locals with defaults, so a screen that provides no value shows touch controls, does not
 * force controller-only mode and hides the speed indicator.
 */
val LocalTouchGameControlsVisible: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }
val LocalControllerOnly: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
val LocalEmulationSpeedVisibleByDefault: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Keeps the session's native profile only when its key is not one of stockPlayerProfiles and its
 * template is. A stock profile, a profile built on a non-stock template, or no profile at all
 * gives null.
 */
internal fun SessionState.Active.declaredPlayerProfile(): NativePlayerProfile? =
    nativePlayerProfile?.takeUnless { it.key in stockPlayerProfiles || it.template !in stockPlayerProfiles }

/**
 * Returns false when there is no session or the binding is not explicitly external (null counts as
 * not external).
 */
fun usesGenericEngineControls(active: SessionState.Active?): Boolean {
    val session = active ?: return false
    if (session.binding?.external != true) return false
    // Without any legacy-mapped control the generic layout is always used.
    if (session.engineControls.all { it.legacyKey == null }) return true
    // When some control has a legacy key, the generic layout is used only if the session declares
    // no custom profile and its system id is not in GameSystems.names.
    return session.declaredPlayerProfile() == null &&
        session.game.systemId !in GameSystems.names
}

/**
 * Unknown or empty system ids fall through to "NES", and "gb" and "gbc" share one profile.
 */
fun playerProfile(system: String): String =
    when (system) {
        "ps1" -> "PS1"
        "psp" -> "PSP"
        "3ds" -> "N3DS"
        "nds" -> "NDS"
        "switch" -> "SWITCH"
        "gamecube" -> "GAMECUBE"
        "gb", "gbc" -> "GAME_BOY"
        "gba" -> "GBA"
        "gg" -> "GAME_GEAR"
        "sms" -> "MASTER_SYSTEM"
        "md" -> "MEGADRIVE"
        "ngp" -> "NEO_GEO_POCKET"
        "chip8" -> "CHIP8"
        "rpgmaker" -> "RPG_MAKER"
        "snes" -> "NDS"
        else -> "NES"
    }

/**
 * Takes the CHIP8_ branch only when the input starts with that prefix and parses the rest as hex:
 * "CHIP8_A" gives 10. Text that is not valid hex makes the function return null right there.
 */
fun controlKey(input: String): Int? {
    // "CHIP8_<hex>" inputs map straight to the hex keypad value.
    input.removePrefix("CHIP8_").takeIf { input.startsWith("CHIP8_") }?.let { return it.toIntOrNull(16) }
    // Several names share one code: "A", "CIRCLE" and "TWO" all give 20, and "B", "CROSS" and
    // "ONE" give 21. Any name not listed gives null.
    return when (input) {
        "A", "CIRCLE" -> 20
        "B", "CROSS", "ONE" -> 21
        "START", "OPTION" -> 27
        "SELECT" -> 26
        "UP" -> 16
        "DOWN" -> 17
        "LEFT" -> 18
        "RIGHT" -> 19
        "TWO" -> 20
        "C" -> 28
        "L", "L1" -> 24
        "R", "R1" -> 25
        "L2" -> 29
        "R2" -> 30
        "X", "SQUARE" -> 22
        "Y", "TRIANGLE" -> 23
        else -> null
    }
}


/**
 * Root of the player screen. It gathers composition-local flags and the session-scoped input
 * callbacks, then passes them, along with all parameters, to PlayerCanvasContent.
 */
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
    // The scope is cancelled when PlayerCanvas leaves composition, so work launched in it does not
    // outlive the screen.
    val scope = rememberCoroutineScope()

    val presentation = LocalNelkanoPresentation.current
    val isAndroid = presentation == NelkanoPresentation.ANDROID
    // On the Android presentation the game keyboard counts as available whatever
    // LocalGameKeyboardAvailable provides.
    val gameKeyboardAvailable = if (isAndroid) true else LocalGameKeyboardAvailable.current
    val touchGameControlsVisible = LocalTouchGameControlsVisible.current
    val controllerOnly = LocalControllerOnly.current
    val emulationSpeedVisibleByDefault = LocalEmulationSpeedVisibleByDefault.current
    // Sorting by "moduleId:id" gives a stable button order however the caller ordered the list.
    // The sort is redone only when moduleButtons changes by equals.
    val sortedModuleButtons = remember(moduleButtons) {
        moduleButtons.sortedBy { it.contribution.moduleId.value + ":" + it.contribution.id }
    }
    // Both values are null without a session, so every inactive state shares one key.
    val activeSessionId = active?.session?.id
    val activeSessionGeneration = active?.session?.generation

    // The input callbacks are rebuilt whenever the session or its generation changes.
    val inputCallbacks = key(activeSessionId, activeSessionGeneration) {
        // rememberUpdatedState lets the remembered lambdas below always call the newest onKey,
        // onAction and onModuleAction, without creating a new pair on each recomposition within
        // the same session.
        val currentOnKey = rememberUpdatedState(onKey)
        val currentOnAction = rememberUpdatedState(onAction)
        val currentOnModuleAction = rememberUpdatedState(onModuleAction)
        // The button list is read through state too, so matching in actionCallback sees buttons
        // added after the pair was created.
        val currentModuleButtons = rememberUpdatedState(sortedModuleButtons)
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
                    currentOnAction.value(action)
                } else if (button.contribution.enabled) {
                    currentOnModuleAction.value(button)
                }
            }
            // The pair is (key callback, action callback). onTouch is not wrapped here and is
            // passed straight through.
            keyCallback to actionCallback
        }
    }

    val bg = NelkanoColors.background
    // Background comes before clipToBounds, so the fill covers the whole area, while offset
    // children such as the video layer cannot draw past the canvas edges.
    val gameModifier = modifier
        .background(bg)
        .clipToBounds()
        .semantics { testTag = "player-canvas" }

    BoxWithConstraints(gameModifier) { PlayerCanvasContent(active, sortedModuleButtons, extensions, emulationSpeedVisibleByDefault, controllerOnly, gameKeyboardAvailable, touchGameControlsVisible, screenMode, scope, forceComposed, onComposedPresentation, controllerVideoAspectRatio, onMessages, stretch, surfaceRenderer, onTouch, inputBlocked, bg, controllerVideo, inputCallbacks, onTouchControl, onNativeInput, onViewCapture, unreadMessages) }
}

// Helpers that read a contribution's overlay placement into a ControlPosition
// and that launch an overlay action in a coroutine scope.

internal fun UiContribution.controlPositionFor(index: Int, anchorId: String): ControlPosition {
    // A missing anchor entry leaves every field at its default. An entry that is not a JSON object
    // makes jsonObject throw.
    val placement = placement[anchorId]?.jsonObject
    val x = placement?.get("x")?.jsonPrimitive?.floatOrNull ?: 0.5f
    // Without a y value, controls stack downward by index from 0.15 in 0.08 steps, capped at 0.85:
    // index 3 gives 0.39, and index 9 gives 0.87, clamped to 0.85.
    val y = placement?.get("y")?.jsonPrimitive?.floatOrNull ?: (index * 0.08f + 0.15f).coerceAtMost(0.85f)
    val scale = placement?.get("scale")?.jsonPrimitive?.floatOrNull ?: 1f
    // Non-boolean or absent values count as visible, and non-numeric x, y or scale fall back the
    // same way as absent ones.
    val visible = placement?.get("visible")?.jsonPrimitive?.booleanOrNull ?: true
    return ControlPosition(x = x, y = y, scale = scale, visible = visible)
}

internal fun dispatchOverlayAction(
    scope: CoroutineScope,
    ui: ExtensionUi,
    session: SessionState.Active,
    module: String,
    id: String,
) {
    // Returns at once. The overlay call runs in the given scope and carries the session id and
    // generation, so the receiver can tell which session run it belongs to.
    scope.launch {
        ui.invokeOverlay(
            module = module,
            id = id,
            session = SdkSessionReference(session.session.id, session.session.generation),
        )
    }
}

// Draws the video layer: a single screen or the dual screen layout, with its
// touch handling and runtime overlays.
@Composable
internal fun PlayerVideoLayer(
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
    // A frame from the shared bitmap state is used only if it belongs to this session, so a frame
    // left over from an earlier session is never shown.
    val liveFrame = bitmapState?.value?.takeIf { candidate -> candidate.session == active.session }
    val frameSource = liveFrame?.frame ?: active.frame
    val surfaceFrame = frameSource?.surface
    val frameScreens = frameSource?.screens.orEmpty()
    // Dual layout requires exactly two screens and screenMode 0. Other modes fall through to the
    // single-screen path.
    val dualActive = frameScreens.size == 2 && screenMode == 0
    val frameScreen = playerVideoScreen(frameSource, screenMode)
    // A shader applies only when the session has exactly one. With none or several, singleOrNull
    // gives null.
    val shader = active.graphicsShaders.singleOrNull()
    val registers = frameSource?.displayRegisters.orEmpty()
    // Frame timing is drawn only for software frames that are not paused. A native surface frame
    // turns it off.
    val showFpsOverlay = measurePerformance && !active.paused && frameSource != null && surfaceFrame == null
    // Both screens must have slot bounds. Otherwise a dual frame is laid out by the Row or Column
    // branch further down.
    if (dualActive && dualBounds.size == 2) {
        // The swap flag resets to unswapped whenever the session or screenMode changes.
        val swapped = remember(active.session, screenMode) { mutableStateOf(false) }
        // order[slot] is the screen shown in that slot, so swapping puts screen 1 in slot 0.
        val order = if (swapped.value) listOf(1, 0) else listOf(0, 1)
        val slots = dualBounds.mapIndexed { slot, bound ->
            val screen = frameScreens[order[slot]]
            // Each slot is fitted to its own screen's aspect ratio. A 256x192 screen passes 1.333.
            // Results are read as left, top, right, bottom pixels.
            fitLcdInSlot(bound, screen.width.toFloat() / screen.height.toFloat())
        }
        if (surfaceFrame != null) {
            // Inverts order so regions are listed by screen index, not slot. With order [1, 0],
            // screen 0 sits in slot 1, so slots[1] comes first.
            val slotOrder = order.indices.sortedBy { screenIndex -> order[screenIndex] }
            val orderedRegions = slotOrder.map { slot -> slots[slot] }
            // The native surface covers the whole canvas with screenMode forced to 0. Each
            // screen's place is given as fractions of the canvas: a slot of 0,0,540,405 on a
            // 1080x1920 canvas becomes 0, 0, 0.5, 0.211.
            surface(
                surfaceFrame.copy(
                    portrait = portrait,
                    screenMode = 0,
                    screenPlacement = orderedRegions.flatMap { slot ->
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
            // Drawn after the surface, this paints the border color over everything outside the
            // two screen rectangles, which is the full rect minus their union.
            Canvas(
                modifier = Modifier.requiredSize((canvasWidthPx / density).dp, (canvasHeightPx / density).dp),
                onDraw = {
                    val borderPath = Path().apply { addRect(Rect(0f, 0f, size.width, size.height)) }
                    val screenPaths = slots.map { slot ->
                        Path().apply {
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
            // Touch and swapping are turned off while paused or while input is blocked.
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
                    Modifier.pointerInput(interactive, swapped.value) {
                        if (interactive) {
                            detectTapGestures(onTap = {
                                onTouch(0, 0, false)
                                swapped.value = !swapped.value
                            })
                        }
                    }
                }
                // Software frames draw here with their own touch off, since touchModifier handles
                // input. With a native surface, an empty box over the slot carries the touch
                // handling instead.
                if (surfaceFrame == null) {
                    FrameSurface(screen, Modifier.fillMaxSize().gameShader(shader).then(touchModifier), false, onTouch)
                } else {
                    Box(Modifier.fillMaxSize().then(touchModifier))
                }
                // Overlays are chosen by screen index rather than slot, so they follow their
                // screen when swapped.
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
            // Captures liveFrame for the draw lambda. The 1dp canvas is there only to run
            // drawFrameTimings on each draw.
            val frame = liveFrame
            Canvas(
                modifier = Modifier.size(1.dp),
                onDraw = { drawFrameTimings(performanceTimesNs, frame, frameSource, active) }
            )
        }
        // Stops here so the single-screen layout below is not composed as well.
        return
    }
    // Offsets to the bound's top-left. Unbounded wrapContentSize lets the child's requiredSize
    // exceed the incoming constraints.
    Box(
        modifier = Modifier.offset { IntOffset(bounds[0], bounds[1]) }
            .wrapContentSize(Alignment.TopStart, unbounded = true)
            .then(
                if (showFpsOverlay) {
                    // Timing is recorded after the content is drawn, once for each draw of this
                    // box.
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
            // A native surface gets the real screenMode here and handles the screen choice itself.
            surfaceFrame != null -> surface(
                surfaceFrame.copy(portrait = portrait, screenMode = screenMode),
                frameModifier
            )
            dualActive -> {
                // Without slot bounds, the two screens share the frame box by weight: heights when
                // stacked in portrait, widths side by side. Two 256x192 screens each get half.
                if (portrait) {
                    Column(frameModifier) {
                        frameScreens.forEachIndexed { index, screen ->
                            Box(Modifier.weight(screen.height.toFloat()).fillMaxWidth()) {
                                // In this layout only the second screen accepts touch, and only
                                // while not paused.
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
            // Touch needs an unpaused session, a core with TOUCH_INPUT, and either a frame without
            // a screen list or screenMode 2. Stretching applies only to frames without a screen
            // list.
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
            // Overlays use screen 1 when screenMode 2 shows the second screen, and screen 0
            // otherwise.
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

@Composable
private fun FrameSurface(
    screen: VideoScreen,
    modifier: Modifier,
    touch: Boolean,
    onTouch: (x: Int, y: Int, down: Boolean) -> Unit,
    stretch: Boolean = false
) {
    // The image is rebuilt only when the pixel data or size changes, not on every recomposition.
    val image = remember(screen.argb, screen.width, screen.height) {
        frameImage(screen.width, screen.height, screen.argb)
    }
    Canvas(
        modifier = modifier.pointerInput(touch, stretch, screen.width, screen.height) {
            if (touch) awaitFrameSurfaceTouch(onTouch, screen, stretch)
        }
    ) {
        // Fits the frame into the canvas (or fills it when stretching), centred,
        // with nearest-neighbour sampling.
        val scale = minOf(size.width / screen.width, size.height / screen.height)
        // A 256x192 frame in a 1080x1000 canvas gets scale min(4.219, 5.208) = 4.219, so it is
        // drawn 1080x810 at offset 0,95. Stretching uses the full canvas size instead.
        val drawnWidth = (if (stretch) size.width else screen.width * scale).roundToInt()
        val drawnHeight = (if (stretch) size.height else screen.height * scale).roundToInt()
        drawImage(
            image = image,
            dstOffset = IntOffset(
                ((size.width - drawnWidth) * 0.5f).roundToInt(),
                ((size.height - drawnHeight) * 0.5f).roundToInt()
            ),
            dstSize = IntSize(drawnWidth, drawnHeight),
            filterQuality = FilterQuality.None
        )
    }
}

private fun Modifier.lcdTouch(
    enabled: Boolean,
    width: Int,
    height: Int,
    onTouch: (x: Int, y: Int, down: Boolean) -> Unit
): Modifier = pointerInput(enabled, width, height) {
    // Touch handling restarts whenever enabled or the screen size changes, and does nothing while
    // disabled.
    if (enabled) awaitLcdTouch(onTouch, width, height)
}

/**
 * Counts each distinct frame drawn into the frame-time ring behind the FPS overlay; a repeated
 * frame (same number) adds no sample.
 */
private fun DrawScope.drawFrameTimings(
    times: PlayerFrameTimes,
    live: PlayerBitmapFrame?,
    frame: VideoFrame?,
    active: SessionState.Active,
) {
    // The frame number comes from the live frame, then from the frame itself, then from the
    // session. Nothing is counted without a frame.
    if (frame != null) times.bitmap(live?.frameNumber ?: frame.frameNumber ?: active.frameNumber)
}

/*
 * Draws the in-game player canvas once a session is active and the box has a non-zero size, and
 * draws nothing otherwise. Control definitions come from the profile defaults, the extension
 * buttons and the messages control. Their positions for the current orientation are then
 * overridden by extension layouts and bindings and filtered by what the session allows. The result
 * is turned into pixel rectangles and a render plan for PlayerControlsOverlay. The video rectangle
 * is then placed around the controls and the performance bar, which can move it. Rectangles are
 * pixel arrays in left, top, right, bottom order, and most derived values are memoized with
 * remember so they are recomputed only when their inputs change.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import kotlinx.coroutines.CoroutineScope
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.application.TouchControlEvent
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreKeyboardKey
import com.pelririo.nelkano.domain.axisValue
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.ModuleId
import com.pelririo.nelkano.sdk.SdkSessionReference
import com.pelririo.nelkano.ui.components.LocalExtensionRevision
import com.pelririo.nelkano.ui.components.ModuleIcon
import com.pelririo.nelkano.ui.components.NotificationBadge
import com.pelririo.nelkano.ui.components.SystemModuleIcon
import com.pelririo.nelkano.ui.components.gamepadFocus
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.min
import kotlin.math.roundToInt

// Lays out the player canvas: video, touch controls, messages button, runtime overlays
// and the performance bar.
@Composable
internal fun BoxWithConstraintsScope.PlayerCanvasContent(
    active: SessionState.Active?,
    buttons: List<ExtensionButton>,
    ui: ExtensionUi,
    fpsEnabled: Boolean,
    controllerOnly: Boolean,
    keyboardAllowed: Boolean,
    systemActionsAllowed: Boolean,
    displayMode: Int,
    scope: CoroutineScope,
    forceVisible: Boolean,
    onReady: ((Boolean) -> Unit)?,
    aspectRatioOverride: Float?,
    onMessagesTap: (() -> Unit)?,
    locked: Boolean,
    surfaceRenderer: @Composable (SurfaceReference, Modifier) -> Unit,
    onScreenTouch: (Int, Int, Boolean) -> Unit,
    menuOpen: Boolean,
    background: Color,
    videoOverlay: (@Composable (Modifier) -> Unit)?,
    inputCallbacks: Pair<(Int, Boolean) -> Unit, (String, String) -> Unit>,
    onTouchControl: ((TouchControlEvent) -> Unit)?,
    onNativeInput: ((String, String, Double) -> Unit)?,
    onViewCapture: (() -> Unit)?,
    unreadMessages: Int,
) {
    // With a controller video the canvas only carries the compact controls over that video.
    val compact = videoOverlay != null
    // Capture feedback always receives a callback, so a missing capture handler turns into a tap
    // that does nothing.
    val onCaptureTap = onViewCapture ?: {}
    run {
        // Without an active session or with a zero-sized box nothing is drawn, which also keeps
        // the layout math below from working on an empty canvas.
        if (active != null && constraints.maxWidth != 0 && constraints.maxHeight != 0) {
            val density = LocalDensity.current.density
            val widthPx = constraints.maxWidth
            val heightPx = constraints.maxHeight
            // A square canvas counts as portrait, and every position below is read from the
            // portrait or landscape slot accordingly.
            val portrait = widthPx <= heightPx
            val declaredProfile = active.declaredPlayerProfile()
            // A profile declared by the session wins; otherwise the profile is derived from the
            // game's system id, and the declared template (if any) chooses which built-in controls
            // to start from.
            val profile = declaredProfile?.key ?: playerProfile(active.game.systemId)
            val profileKey = declaredProfile?.template ?: profile
            // Default controls for the template, with any input the declared profile maps to the
            // same control id replacing the control's own input.
            val defaults = remember(profileKey, declaredProfile) {
                playerControls.filter { it.profile == profileKey }.map { control ->
                    declaredProfile?.inputs?.get(control.id)?.let { input ->
                        control.copy(input = input)
                    } ?: control
                }
            }
            // Extension buttons that carry a controlId in their payload attach to an existing
            // control instead of creating one; when two buttons share a controlId, associateBy
            // keeps the last one.
            val appControlIds = remember(buttons) { buttons.filter { it.contribution.payload["controlId"] != null }.associateBy { it.contribution.payload["controlId"]!!.jsonPrimitive.content } }
            val appControls = remember(profile, buttons) {
                // Every other extension button becomes a system-action control with the id
                // module:<moduleId>:<buttonId>, and its list index is passed to controlPositionFor
                // so buttons without an explicit position do not all share one spot.
                buttons.filter { it.contribution.payload["controlId"] == null }.mapIndexed { index, appButton ->
                    val button = appButton.contribution
                    PlayerControl(profile, "module:${button.moduleId.value}:${button.id}", button.label, "SYSTEM_ACTION", "null", "module:${button.id}", "", 50f, 30f, button.controlPositionFor(index, "portrait"), button.controlPositionFor(index, "landscape"))
                }
            }
            val revision = LocalExtensionRevision.current
            // Layouts and bindings are read on every composition; the remember below rebuilds only
            // when the extension revision or one of its other keys changes.
            val layouts = ui.controlLayouts(profile, portrait)
            val bindings = ui.controlBindings(profile)
            val icons = ui.controlIcons()
            val all = remember(profile, defaults, appControls, layouts, bindings, revision, portrait, fpsEnabled) { (defaults + appControls + playerMessagesControl(profileKey)).map { control ->
                val position = if (portrait) control.portrait else control.landscape
                val json = layouts?.get(control.id) as? JsonObject
                fun value(key: String, fallback: Float) = json?.get(key)?.jsonPrimitive?.floatOrNull ?: fallback
                // Each field of a saved layout entry overrides the default position separately.
                // Without a saved visible flag, an FPS control also shows when fpsEnabled is true,
                // since && binds tighter than ||.
                val resolved = ControlPosition(value("x", position.x), value("y", position.y), value("scale", position.scale), json?.get("visible")?.jsonPrimitive?.booleanOrNull ?: (position.visible || control.action == "FPS" && fpsEnabled))
                (if (portrait) control.copy(portrait = resolved) else control.copy(landscape = resolved)).withBinding(bindings?.get(control.id))
            } }
            val generic = usesGenericEngineControls(active)
            val multipleScreens = active.capabilities.contains(CoreCapability.DUAL_SCREEN)
            // Save and load actions require the SAVE_STATES capability and are never offered for
            // the RPG_MAKER profile.
            val saveStates = profile != "RPG_MAKER" && active.capabilities.contains(CoreCapability.SAVE_STATES)
            val unifiedActions = ui.modularPlayerActions()
            val system = active.game.systemId
            val pauseAllowed = active.pauseAllowed
            // Generic engine controls suppress all touch controls except in compact mode. Compact
            // mode keeps visible controls other than joysticks and screens, plus only the
            // fullscreen, stretch and module system actions. Otherwise each clause must pass, so
            // for example CAPTURE appears only when an extension button claims its id, and
            // SCREEN_MODE additionally needs the dual-screen capability.
            val controls = remember(all, generic, compact, keyboardAllowed, system, pauseAllowed, systemActionsAllowed, unifiedActions, appControlIds, multipleScreens, saveStates, portrait) { if (generic && !compact) emptyList() else all.filter { control ->
                val position = if (portrait) control.portrait else control.landscape
                if (compact) position.visible && when (control.kind) {
                    "JOYSTICK", "SCREEN" -> false
                    "SYSTEM_ACTION" -> control.action == "FULLSCREEN" || control.action == "STRETCH" || control.id.startsWith("module:")
                    else -> true
                } else (position.visible
                    && (control.action != "KEYBOARD" || keyboardAllowed && system == "rpgmaker")
                    && (control.action != "PAUSE" || pauseAllowed)
                    && (systemActionsAllowed || control.kind == "SYSTEM_ACTION")
                    && control.kind != "SCREEN"
                    && (!unifiedActions || control.kind != "SYSTEM_ACTION" || control.id.startsWith("module:") || control.id in appControlIds || control.action == "KEYBOARD" && keyboardAllowed)
                    && (control.action != "CAPTURE" || control.id in appControlIds)
                    && (control.action != "SCREEN_MODE" || multipleScreens && control.id in appControlIds)
                    && (control.kind != "SYSTEM_ACTION" || control.action in setOf("PAUSE", "FULLSCREEN", "STRETCH", "SCREEN_MODE", "KEYBOARD", "CAPTURE") || control.id.startsWith("module:") || control.action in setOf("SAVE", "LOAD") && saveStates))
            } }
            // A reference marked as system is drawn with SystemModuleIcon; any other reference is
            // drawn as a monochrome module icon.
            val iconContent: @Composable (PlayerControlIcon, String, Modifier) -> Unit = remember(ui, revision) {
                { reference, label, iconModifier ->
                    if (reference.system) SystemModuleIcon(ui, ModuleId(reference.owner), reference.path, label, iconModifier) else ModuleIcon(ui, ModuleId(reference.owner), reference.path, label, iconModifier, monochrome = true)
                }
            }
            val frame = active.frame
            val frameScreens = frame?.screens.orEmpty()
            // The two-screen layout applies only when the frame reports exactly two screens and
            // displayMode is 0.
            val twoScreens = frameScreens.size == 2 && displayMode == 0
            // Compact mode skips runtime overlays entirely by using an empty array.
            val overlays = if (compact) JsonArray(emptyList()) else ui.overlays(SdkSessionReference(active.session.id, active.session.generation))
            val runtimeAction = { module: String, id: String -> dispatchOverlayAction(scope, ui, active, module, id) }
            val binding = active.binding
            // The emulator touchscreen is reported as shown for external bindings or the nds
            // system, and only when forced, when overlays exist or when graphics shaders are
            // active.
            val showEmulatorTouchscreen = (binding?.external == true || system == "nds") && (forceVisible || overlays.isNotEmpty() || active.graphicsShaders.isNotEmpty())
            // Re-reports readiness whenever the session or that flag changes.
            LaunchedEffect(active.session, showEmulatorTouchscreen) { onReady?.invoke(showEmulatorTouchscreen) }
            val preferredAspect = aspectRatioOverride ?: playerFrameAspectRatio(frame, portrait, displayMode)
            // first throws if the profile has no SCREEN control, so every profile's control set
            // must contain one.
            val screenControlTemplate = all.first { it.kind == "SCREEN" }
            val screenControl = if (portrait) screenControlTemplate.portrait else screenControlTemplate.landscape
            // A screen control moved away from its default position is treated as customized, and
            // the video rectangle then follows that control unless the player is locked.
            val defaultScreenPosition = usesDefaultControlPosition(screenControlTemplate, portrait)
            val screenCustomized = !defaultScreenPosition
            val hasMessages = onMessagesTap != null
            val pausedControls = remember(controls, all, hasMessages, portrait) {
                // As with the screen control, the sys-messages control must exist in the list or
                // first throws.
                val messageControl = all.first { it.id == "sys-messages" }
                val message = if (portrait) messageControl.portrait else messageControl.landscape
                // The messages control joins the set used for rectangle layout only when a
                // messages handler exists and the control is visible, so other controls can be
                // laid out around it.
                if (hasMessages && message.visible) controls + messageControl else controls
            }
            // Extension positions for module controls, except control-editor ones the saved layout already places.
            val controlOverrides = remember(appControls, layouts, portrait) {
                // Control-editor controls are left out when the saved layout already has an entry
                // for them, so the saved position is not overridden here.
                appControls.filter { !it.id.startsWith("module:nelkano.control-editor:") || layouts?.get(it.id) == null }
                    .associate { it.id to if (portrait) it.portrait else it.landscape }
            }
            // In compact mode there is never an FPS control, so no performance bar is laid out.
            val fpsControl = all.firstOrNull { !compact && it.id == "sys-fps" }
            val fps = fpsControl?.let { if (portrait) it.portrait else it.landscape }?.takeIf { it.visible }
            // Recomputed on canvas size, density and control changes, since the CHIP8 rectangle is
            // fitted into the space the controls leave free.
            val chip8Rect = remember(profile, widthPx, heightPx, pausedControls, density, portrait, screenCustomized, locked, controlOverrides) {
                // The CHIP8 video is fitted between the control rectangles only for an unmoved
                // screen on an unlocked player, with a 4dp gap in pixels; at density 2.75 that is
                // 11px.
                if (profile == "CHIP8" && defaultScreenPosition && !locked) chip8VideoRectangle(
                    widthPx, heightPx,
                    controlRectangles(pausedControls, widthPx, heightPx, density, portrait, controlOverrides).values,
                    (4 * density).roundToInt()
                ) else null
            }
            val noFrame = locked && frameScreens.isEmpty()
            val screenRect = remember(chip8Rect, widthPx, heightPx, portrait, preferredAspect, screenControl, twoScreens, screenCustomized, locked, noFrame) {
                // The CHIP8 rectangle takes precedence. Otherwise a locked player stretches the
                // video, and one that has no screens at all fills the whole canvas.
                chip8Rect ?: playerScreenRectangle(widthPx, heightPx, portrait, preferredAspect, screenControl, twoScreens, !defaultScreenPosition && !locked, stretch = locked, fillCanvas = noFrame)
            }
            val performance = remember(screenRect, fps, widthPx, heightPx, density, portrait) {
                // Runs only while the FPS control is visible; the resulting layout supplies both
                // the bar and an adjusted screen rectangle.
                fps?.let { playerPerformanceLayout(screenRect, it, widthPx, heightPx, density, portrait) }
            }
            val bar = performance?.bar
            val controlRects = remember(pausedControls, widthPx, heightPx, density, portrait, controlOverrides, bar) {
                // Unlike the CHIP8 pass, the performance bar is passed in so that the control
                // rectangles take it into account.
                controlRectangles(pausedControls, widthPx, heightPx, density, portrait, controlOverrides, performance?.bar)
            }
            val plan = remember(controls, controlRects, icons, buttons, widthPx, heightPx, density) {
                // Controls that got no rectangle are dropped from the render plan.
                val items = controls.mapNotNull { control ->
                    controlRects[control.id]?.let { rect ->
                        val iconJson = icons[control.id] as? JsonObject
                        // A control is matched to the extension button that created it by its
                        // module id, or for CAPTURE by the button's controlId payload.
                        val button = buttons.firstOrNull { candidate ->
                            "module:${candidate.contribution.moduleId.value}:${candidate.contribution.id}" == control.id ||
                                control.action == "CAPTURE" && candidate.contribution.payload["controlId"]?.jsonPrimitive?.content == control.id
                        }
                        // An icon from the extension icon table takes precedence over the matched
                        // button's icon; with neither, the control has no icon.
                        val icon = if (iconJson != null) {
                            // The !! operators throw if an icon entry lacks moduleId or path.
                            PlayerControlIcon(iconJson["moduleId"]!!.jsonPrimitive.content, iconJson["path"]!!.jsonPrimitive.content, control.kind == "SYSTEM_ACTION")
                        } else {
                            button?.contribution?.let { contribution ->
                                PlayerControlIcon((contribution.iconOwner ?: contribution.moduleId).value, contribution.icon, true)
                            }
                        }
                        PlayerControlRenderItem(control, rect[0], rect[1], rect[2], rect[3], icon)
                    }
                }
                PlayerControlsPlan(items, widthPx, heightPx, density)
            }
            // The video uses the screen rectangle adjusted by the performance layout when there is
            // one.
            val screen = performance?.screen ?: screenRect
            // Separate screen rectangles are computed only for the NDS and N3DS profiles in the
            // two-screen layout.
            val dualScreenRects = if (twoScreens && profile in setOf("NDS", "N3DS")) dualScreenRectangles(profile, widthPx, heightPx, density, portrait, all, controlRects) else emptyList()
            val surface = frame?.surface
            // A fresh frame-time tracker is created whenever the session, the pause state, the
            // surface, the display mode or the FPS toggle changes, so the measurements restart
            // from nothing.
            val streams = remember(active.session, active.paused, surface?.id, displayMode, fps != null) { PlayerFrameTimes() }
            // The full video layer drops overlay actions that have no id. Compact mode instead
            // places the caller's video overlay inside the screen rectangle, with pixels divided
            // by density to get dp.
            if (!compact) PlayerVideoLayer(active, screen, density, portrait, displayMode, locked, surfaceRenderer, overlays, { module, id -> if (id != null) runtimeAction(module, id) }, onScreenTouch, fps != null, streams, dualScreenRects, widthPx, heightPx, menuOpen, background)
            else if (videoOverlay != null) Box(Modifier.offset { IntOffset(screen[0], screen[1]) }.size(((screen[2] - screen[0]) / density).dp, ((screen[3] - screen[1]) / density).dp)) { videoOverlay(Modifier.fillMaxSize()) }
            val engineControls = active.engineControls
            val axes = remember(engineControls) {
                // Player-one axis controls are keyed by semantic so the native stick callback
                // below can find them.
                active.engineControls.filter { it.port == "p1" && it.kind == "axis" }.associateBy { it.semantic }
            }
            // Input is blocked while the menu is open, and a native stick callback is passed only
            // when axes exist and a native input handler is present.
            PlayerControlsOverlay(
                sessionId = active.session.id,
                sessionGeneration = active.session.generation,
                plan = plan,
                paused = active.paused,
                controllerOnly = controllerOnly,
                onKey = inputCallbacks.first,
                onAction = inputCallbacks.second,
                renderIcon = iconContent,
                inputEpoch = active.keyboardEpoch,
                keyboardKeys = active.keyboardKeys,
                touchKeyboardAvailable = active.touchKeyboardAvailable,
                onTouchControl = onTouchControl,
                inputBlocked = menuOpen,
                onNativeStick = if (axes.isEmpty() || onNativeInput == null) null else { side: String, offset: Offset ->
                    axes[side + "-x"]?.let { control -> onNativeInput(control.port, control.id, control.axisValue(offset.x.toDouble())) }
                    // The stick side is joined to an axis suffix, so a side of "left" looks up
                    // "left-x" and "left-y", and each offset component is converted by axisValue.
                    axes[side + "-y"]?.let { control -> onNativeInput(control.port, control.id, control.axisValue(offset.y.toDouble())) }
                },
            )
            // Capture feedback is keyed to the session and the capture revision and receives the
            // menu state.
            PlayerCaptureFeedback(active.session, active.captureRevision, menuOpen, onCaptureTap)
            // The messages button sits on the rectangle reserved for sys-messages and stops
            // responding to taps and gamepad focus while the menu is open. Its description
            // includes the unread count when that count is non-zero, and the badge sits at the top
            // end corner.
            if (onMessagesTap != null) controlRects["sys-messages"]?.let { rect -> Box(Modifier.offset { IntOffset(rect[0], rect[1]) }.size(((rect[2] - rect[0]) / density).dp, ((rect[3] - rect[1]) / density).dp).semantics { testTag = "player-control:sys-messages" }) { PlayerSystemControlVisual(PlayerSystemGlyph.MESSAGES, Modifier.fillMaxSize().gamepadFocus(onMessagesTap, !menuOpen).clickable(enabled = !menuOpen, role = Role.Button, onClick = onMessagesTap).semantics { contentDescription = if (unreadMessages == 0) "Mensajes" else "Mensajes, $unreadMessages sin leer" }); NotificationBadge(unreadMessages, Modifier.align(Alignment.TopEnd).offset(3.dp, (-3).dp)) } }
            // The picture preview is anchored to the top end corner, inset below the top edge.
            RuntimePicturePreview(overlays, Modifier.align(Alignment.TopEnd).padding(top = 56.dp, end = 12.dp), maxWidth, runtimeAction)
            // The performance overlay needs both a visible FPS control and a computed layout.
            if (fps != null && performance != null) {
                val fpsBar = performance.bar
                // For example, at density 2 the gap is 12px; with a bar spanning y 100 to 160 on a
                // 2000px canvas, there are 88px above it and 1828px below it.
                val gap = (6 * density).roundToInt()
                val spaceAbove = (fpsBar[1] - gap).coerceAtLeast(0)
                // Both spaces are clamped at zero so that a bar touching an edge never gives a
                // negative panel height.
                val spaceBelow = (heightPx - fpsBar[3] - gap).coerceAtLeast(0)
                // The panel opens below the bar unless there is clearly less room there than above.
                val showBelow = !(spaceBelow < spaceAbove && spaceBelow < (400 * density).roundToInt())
                // The panel is 324dp wide but never wider than the canvas, so the clamp range on
                // the next line is never inverted.
                val panelWidth = min(widthPx, (324 * density).roundToInt())
                // The panel is centered on the bar and clamped to the canvas. A 648px panel under
                // a bar spanning x 200 to 600 on a 1000px canvas starts at x 76.
                val panelX = ((fpsBar[0] + fpsBar[2] - panelWidth) / 2).coerceIn(0, widthPx - panelWidth)
                // When the panel opens above the bar it starts at the top edge and takes all the
                // space above the bar, and BottomCenter alignment keeps its content next to the
                // bar.
                val panelY = if (showBelow) (fpsBar[3] + gap).coerceAtMost(heightPx) else 0
                PlayerPerformanceOverlay(
                    active.session,
                    active.paused,
                    frame?.emulationSpeedPercent,
                    surface,
                    streams,
                    portrait,
                    fps.scale,
                    Modifier.offset { IntOffset(fpsBar[0], fpsBar[1]) }.requiredSize(((fpsBar[2] - fpsBar[0]) / density).dp, ((fpsBar[3] - fpsBar[1]) / density).dp),
                    Modifier.offset { IntOffset(panelX, panelY) }.requiredSize((panelWidth / density).dp, ((if (showBelow) spaceBelow else spaceAbove) / density).dp),
                    if (showBelow) Alignment.TopCenter else Alignment.BottomCenter,
                    !menuOpen
                )
            }
        }
    }
}

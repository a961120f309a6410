/*
 * Draws the player's on-screen controls from a PlayerControlsPlan, placing each one as an
 * absolutely offset box and attaching pointer input that matches its kind. Input leaves by three
 * routes: plain key codes through onKey, typed TouchControlEvent values through onTouchControl for
 * controls with a typed touch profile, and stick positions through onNativeStick. For directional
 * controls, directionInput follows a single pointer, and updateDirectionKeys turns its position
 * into a set of direction codes, sending presses for new codes and releases for dropped ones. One
 * TouchControlContext is shared by every routed control, and it is closed, followed by a Release
 * event, whenever its remember keys change or the overlay leaves composition.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelririo.nelkano.application.TouchControlContext
import com.pelririo.nelkano.application.TouchControlEvent
import com.pelririo.nelkano.domain.CoreControlBinding
import com.pelririo.nelkano.domain.CoreGameKey
import com.pelririo.nelkano.domain.CoreKeyboardKey
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.ui.components.DirectionalControlVisual
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

import kotlin.math.sqrt

import org.jetbrains.compose.resources.painterResource

/**
 * Applies only to non-system controls outside controllerOnly mode, and is multiplied by 0.45 for
 * unavailable controls, so such a control draws at 0.65 * 0.45 = 0.2925.
 */
const val TouchGameControlOpacity: Float = 0.65f
/**
 * Controls with one of these profiles send TouchControlEvent values instead of raw key codes, but
 * only when the overlay routes to touch.
 */
private val typedTouchProfiles = setOf("RPG_MAKER", "N3DS")

@Composable
fun PlayerControlsOverlay(
    sessionId: String,
    sessionGeneration: Long,
    plan: PlayerControlsPlan,
    paused: Boolean,
    controllerOnly: Boolean,
    onKey: (Int, Boolean) -> Unit,
    onAction: (String, String) -> Unit,
    renderIcon: @Composable (PlayerControlIcon, String, Modifier) -> Unit,
    onComposed: (() -> Unit)? = null,
    inputEpoch: Long = 0L,
    keyboardKeys: Set<CoreKeyboardKey> = emptySet(),
    touchKeyboardAvailable: Boolean = false,
    onTouchControl: ((TouchControlEvent) -> Unit)? = null,
    inputBlocked: Boolean = false,
    onNativeStick: ((String, Offset) -> Unit)? = null,
) {
    // SideEffect runs after every successful composition, so onComposed fires on each
    // recomposition and not just the first.
    onComposed?.let { value -> SideEffect(value) }
    // Pointer handlers are keyed on ids and geometry, not on callbacks, so they read these holders
    // to reach the newest callback without restarting the gesture.
    val latestOnTouchControl = rememberUpdatedState(onTouchControl)
    val latestOnNativeStick = rememberUpdatedState(onNativeStick)
    // The overlay routes when at least one control has a typed profile. controllerOnly turns
    // routing off entirely.
    val routeControlsToTouch = onTouchControl != null && !controllerOnly &&
        (0 until plan.size).any { plan[it].control.profile in typedTouchProfiles }
    // Toggling pause, blocking input or a new input epoch each build a fresh context, which
    // disposes the previous one below.
    val touchContext = remember(
        sessionId,
        sessionGeneration,
        inputEpoch,
        plan,
        paused,
        inputBlocked,
        routeControlsToTouch,
        onTouchControl,
    ) { TouchControlContext(SessionReference(sessionId, sessionGeneration), inputEpoch) }
    // The old context is closed before the Release event, so routed buttons still held under it
    // are let go as a group.
    DisposableEffect(touchContext, routeControlsToTouch) {
        onDispose {
            touchContext.close()
            if (routeControlsToTouch) onTouchControl?.invoke(TouchControlEvent.Release(touchContext))
        }
    }
    for (index in 0 until plan.size) {
        val placement = plan[index]
        val control = placement.control
        val binding = control.binding
        // Even when the overlay routes, each control routes only if its own profile is typed.
        val routedToTouch = routeControlsToTouch && control.profile in typedTouchProfiles
        // This stick sends only analog PrimaryStick events; its direction key callbacks are
        // ignored.
        val n3dsLeftStick = routedToTouch && control.profile == "N3DS" && control.kind == "JOYSTICK" && control.input == "LEFT_STICK"
        // Non-null only when onNativeStick is given and the joystick is a left or right stick.
        // Such sticks report position only, never key codes.
        val nativeStickSide = if (onNativeStick == null || control.kind != "JOYSTICK") null else
            when (control.input) {
                "LEFT_STICK" -> "left"
                "RIGHT_STICK" -> "right"
                else -> null
            }
        // A gamepad binding is unavailable only through invalidBinding. A keyboard binding also
        // needs touch routing, an available touch keyboard, and its key in keyboardKeys.
        val unavailable = control.invalidBinding ||
            (binding is CoreControlBinding.Keyboard && (
                !routedToTouch || !touchKeyboardAvailable || binding.key !in keyboardKeys
            ))
        // Without an explicit binding, falls back to the gamepad key whose code equals
        // controlKey(control.input). It is null when controlKey gives null or no CoreGameKey has
        // that code.
        val controlBinding = binding ?: controlKey(control.input)?.let { code ->
            CoreGameKey.entries.firstOrNull { it.code == code }?.let(CoreControlBinding::Gamepad)
        }
        // A change to any key discards this control's remembered state, knobOffset included, and
        // restarts its pointer handlers. The context is part of the key only for routed controls.
        key(
            sessionId,
            sessionGeneration,
            control.id,
            control.kind,
            control.input,
            control.binding,
            touchContext.takeIf { routedToTouch },
            placement.left,
            placement.top,
            placement.right,
            placement.bottom,
            plan.width,
            plan.height,
        ) {
            // Each axis holds the knob offset in the range -0.5..0.5, as written by
            // updateDirectionKeys, and returns to zero when the gesture ends.
            val knobOffset = remember(control.id, plan.width, plan.height) {
                mutableStateOf(Offset.Zero)
            }
            // Placement is in pixels; the size is divided by plan.density to get dp, so 120 px at
            // density 2 becomes 60.dp.
            val position = Modifier
                .offset { IntOffset(placement.left, placement.top) }
                .size(
                    width = ((placement.right - placement.left) / plan.density).dp,
                    height = ((placement.bottom - placement.top) / plan.density).dp,
                )
            // For the pause control, stateDescription is assigned after the unavailable text, so
            // it replaces it.
            val semantics = position.semantics {
                testTag = "player-control:${control.id}"
                contentDescription = control.label +
                    (control.binding?.let { ": ${it.inputLabel()}" } ?: "")
                role = Role.Button
                if (unavailable) {
                    disabled()
                    stateDescription = "Entrada no disponible"
                }
                if (control.action == "PAUSE") {
                    selected = paused
                    stateDescription = if (paused) "En pausa" else "En marcha"
                }
            }
            // System actions take plain taps and ignore pause and blocking. Directional input
            // stops when paused, or when routed or native sticks are blocked, unless
            // controllerOnly is set. Routed buttons with a binding are disabled by pause or
            // blocking even in controllerOnly mode. Other buttons use the gamepad code or
            // controlKey, and pause stops them only outside controllerOnly.
            val inputModifier = when (control.kind) {
                "SYSTEM_ACTION" -> Modifier.pointerInput(control.id, control.action) {
                    // The trailing lambda is onTap, so the action fires once the tap completes.
                    detectTapGestures { onAction(control.id, control.action) }
                }
                "DPAD", "JOYSTICK" -> Modifier.directionInput(
                    paused = (paused || ((routedToTouch || nativeStickSide != null) && inputBlocked)) && !controllerOnly,
                    onKey = { code, pressed ->
                        if (!n3dsLeftStick) {
                            if (nativeStickSide == null) {
                                // On a LEFT_STICK, left (18) maps to list index 2 and becomes 35.
                                // A DPAD keeps 18.
                                dispatchControlKey(
                                    routedToTouch,
                                    touchContext,
                                    control,
                                    onKey,
                                    latestOnTouchControl.value,
                                    // Direction codes 16..19 are remapped onto the stick's own key codes.
                                    when (control.input) {
                                        "LEFT_STICK" -> listOf(33, 34, 35, 36)
                                        "RIGHT_STICK" -> listOf(37, 38, 39, 40)
                                        else -> null
                                    }?.get(code - 16) ?: code,
                                    pressed,
                                )
                            }
                        }
                    },
                    onPosition = { position ->
                        if (control.kind == "JOYSTICK") knobOffset.value = position
                        if (n3dsLeftStick) {
                            // Y is negated so that dragging up, which is negative on screen,
                            // reaches the core as positive. The native stick callback below gets
                            // the position without that flip.
                            val native = circlePadPosition(position)
                            latestOnTouchControl.value?.invoke(TouchControlEvent.PrimaryStick(touchContext, native.x, -native.y))
                        }
                        nativeStickSide?.let { side -> latestOnNativeStick.value?.invoke(side, circlePadPosition(position)) }
                    },
                )
                else -> if (routedToTouch && controlBinding != null) Modifier.boundButtonInput(
                    context = touchContext,
                    binding = controlBinding,
                    enabled = !unavailable && !paused && !inputBlocked,
                    onPressed = { pressed ->
                        latestOnTouchControl.value?.invoke(TouchControlEvent.Button(touchContext, control.id, controlBinding, pressed))
                    },
                ) else when (val legacyBinding = binding) {
                    is CoreControlBinding.Gamepad -> Modifier.buttonInput(legacyBinding.key.code, unavailable || (paused && !controllerOnly), onKey)
                    else -> Modifier.buttonInput(controlKey(control.input), unavailable || (paused && !controllerOnly), onKey)
                }
            }
            // Only system actions get a glyph, chosen from the action and the placement's module
            // icon.
            val systemGlyph = if (control.kind == "SYSTEM_ACTION") {
                playerSystemGlyph(control.action, placement.moduleIcon?.owner, placement.moduleIcon?.path)
            } else null
            // The border appears only when no glyph is shown, because the glyph visual marks the
            // paused state itself.
            val selectedModifier = if (control.action == "PAUSE" && paused && systemGlyph == null) {
                Modifier.border(2.dp, NelkanoColors.primary, SkinShape(8.dp))
            } else Modifier
            val opacity = (if (!controllerOnly && control.kind != "SYSTEM_ACTION") TouchGameControlOpacity else 1f) *
                (if (unavailable) 0.45f else 1f)
            Box(
                modifier = semantics.then(inputModifier).alpha(opacity).then(selectedModifier),
                contentAlignment = Alignment.Center,
            ) {
                // For example, action PAUSE gives "emu_runtime_pause". SCREEN_MODE is mapped by
                // hand.
                val action = control.action.lowercase()
                val systemIconName = when {
                    control.kind != "SYSTEM_ACTION" -> null
                    control.action == "SCREEN_MODE" -> "emu_runtime_screens"
                    else -> "emu_runtime_$action"
                }
                val iconResource = controlIcon(
                    if (control.kind == "SYSTEM_ACTION") systemIconName else control.icon,
                )
                // The first matching branch wins: glyph, module icon, standard visual (not in
                // controllerOnly), PlayStation button, icon resource, DPAD drawing, joystick
                // images, and finally a labelled box.
                when {
                    systemGlyph != null -> PlayerSystemControlVisual(
                        glyph = systemGlyph,
                        modifier = Modifier.fillMaxSize(),
                        paused = control.action == "PAUSE" && paused,
                    )
                    placement.moduleIcon != null -> renderIcon(
                        placement.moduleIcon,
                        control.label,
                        Modifier.fillMaxSize(),
                    )
                    !controllerOnly && hasStandardInputVisual(control.icon) ->
                        StandardInputVisual(control.icon, control.label)
                    isPlayStationButtonIcon(control.icon) -> PlayStationButtonVisual(control.icon, Modifier.fillMaxSize())
                    iconResource != null -> Image(
                        painter = painterResource(iconResource),
                        contentDescription = control.label,
                        modifier = Modifier.fillMaxSize()
                            .alpha(if (control.kind == "SYSTEM_ACTION") 0.78f else 0.92f),
                        contentScale = ContentScale.Fit,
                    )
                    control.kind == "DPAD" -> DirectionalControlVisual()
                    control.kind == "JOYSTICK" -> {
                        Image(
                            painter = painterResource(controlIcon("emu_joystick_background")!!),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // Reading the state during composition makes the knob move whenever
                        // onPosition writes a new offset.
                        val knob by knobOffset
                        // The knob is half the control's size and centred. For a 60dp control with
                        // knob.x at 0.5, the offset is 0.5 * 60 * 0.5 = 15dp, which puts the
                        // knob's edge on the control's edge.
                        Image(
                            painter = painterResource(controlIcon("emu_joystick_input")!!),
                            contentDescription = null,
                            modifier = Modifier
                                .offset(
                                    x = ((knob.x * (placement.right - placement.left) / plan.density) * 0.5f).dp,
                                    y = ((knob.y * (placement.bottom - placement.top) / plan.density) * 0.5f).dp,
                                )
                                .fillMaxSize(0.5f),
                        )
                    }
                    else -> Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(NelkanoColors.surfaceSoft, SkinShape(7.dp))
                            .border(1.dp, NelkanoColors.border, SkinShape(7.dp)),
                        contentAlignment = Alignment.Center,
                    ) { LocalizedText(control.label, color = NelkanoColors.text, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
                // Strip showing the bound input, or an unavailable notice in place of the binding
                // label.
                if (binding != null) LocalizedText(
                    text = if (unavailable) "No disponible" else binding.inputLabel(),
                    modifier = Modifier.align(Alignment.BottomCenter).background(Color(0xCC101018)),
                    color = Color.White,
                    fontSize = 9.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Direction presses from routed controls become Button events named "id:code", so each direction
 * of a stick is tracked separately. A code that is not routed, or that matches no CoreGameKey,
 * goes to onKey.
 */
private fun dispatchControlKey(
    routedToTouch: Boolean,
    context: TouchControlContext,
    control: PlayerControl,
    onKey: (Int, Boolean) -> Unit,
    onTouchControl: ((TouchControlEvent) -> Unit)?,
    code: Int,
    pressed: Boolean,
) {
    val key = code.takeIf { routedToTouch }?.let { CoreGameKey.entries.firstOrNull { value -> value.code == it } }
    if (key != null) {
        onTouchControl?.invoke(
            TouchControlEvent.Button(
                context,
                "${control.id}:$code",
                CoreControlBinding.Gamepad(key),
                pressed,
            ),
        )
    } else {
        onKey(code, pressed)
    }
}

/**
 * Each axis comes in as -0.5..0.5, and doubling the length gives a radius of 0..1. Inside 0.1 the
 * result is zero. Beyond that the length maps linearly to 0..1 and the direction is kept: (0.275,
 * 0) has distance 0.55, a scaled length of 0.5, and gives (0.5, 0). (0.5, 0) gives (1, 0).
 */
private fun circlePadPosition(normalized: Offset): Offset {
    val distance = normalized.getDistance() * 2f
    if (distance <= 0.1f) return Offset.Zero
    return normalized * (((distance - 0.1f) / 0.9f).coerceAtMost(1f) * 2f / distance)
}

/**
 * With enabled false, no detector is installed, so the control ignores touches.
 */
private fun Modifier.boundButtonInput(
    context: TouchControlContext,
    binding: CoreControlBinding,
    enabled: Boolean,
    onPressed: (Boolean) -> Unit,
): Modifier = pointerInput(context, binding, enabled) {
    if (!enabled) return@pointerInput
    detectTapGestures(
        onPress = {
            onPressed(true)
            try {
                // The finally block sends the release even when the press is cancelled or the
                // handler restarts because a key changed.
                tryAwaitRelease()
            } finally {
                onPressed(false)
            }
        },
    )
}

/**
 * A null key or a paused state leaves the control inert.
 */
private fun Modifier.buttonInput(
    key: Int?,
    paused: Boolean,
    onKey: (Int, Boolean) -> Unit,
): Modifier = pointerInput(key, paused) {
    if (key == null || paused) return@pointerInput
    detectTapGestures(
        onPress = {
            onKey(key, true)
            try {
                // The release is guaranteed here just as in boundButtonInput.
                tryAwaitRelease()
            } finally {
                onKey(key, false)
            }
        },
    )
}

/**
 * Restarted only when paused changes or the enclosing key block resets, so the callbacks are the
 * ones captured at start.
 */
private fun Modifier.directionInput(
    paused: Boolean,
    onKey: (Int, Boolean) -> Unit,
    onPosition: (Offset) -> Unit = {},
): Modifier = pointerInput(paused) {
    if (paused) return@pointerInput
    awaitEachGesture {
        val down = awaitFirstDown()
        val pointerId = down.id
        // Starts empty so that a failure before the first update releases nothing.
        var active = emptySet<Int>()
        try {
            active = updateDirectionKeys(onPosition, active, onKey, down.position)
            down.consume()
            // Only the first pointer is followed; other fingers are ignored.
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == pointerId }
                // The gesture ends when the followed pointer lifts or disappears from the event.
                if (change == null || !change.pressed) break
                active = updateDirectionKeys(onPosition, active, onKey, change.position)
                change.consume()
            }
        } finally {
            // Runs on cancellation too, so no direction stays pressed and the knob returns to
            // centre.
            active.forEach { onKey(it, false) }
            onPosition(Offset.Zero)
        }
    }
}

/**
 * Positions are measured from the control's centre as a fraction of its size, and can go past ±0.5
 * when the finger is dragged outside.
 */
private fun AwaitPointerEventScope.updateDirectionKeys(
    onPosition: (Offset) -> Unit,
    active: Set<Int>,
    onKey: (Int, Boolean) -> Unit,
    position: Offset,
): Set<Int> {
    val normalizedX = position.x / size.width - 0.5f
    val normalizedY = position.y / size.height - 0.5f
    // With a floor of 0.5, positions inside the circle pass through unchanged and positions
    // outside are projected onto it: (0.6, 0.8) has magnitude 1 and becomes (0.3, 0.4).
    val magnitude = sqrt(normalizedX * normalizedX + normalizedY * normalizedY).coerceAtLeast(0.5f)
    onPosition(Offset(normalizedX * 0.5f / magnitude, normalizedY * 0.5f / magnitude))
    // Direction codes: 16 up, 17 down, 18 left, 19 right.
    val selected = buildSet {
        // Each axis has a dead zone of ±0.12 and is tested on its own, so a diagonal selects two
        // codes. For example, (-0.3, 0.2) selects {18, 17}.
        if (normalizedX < -0.12f) add(18)
        if (normalizedX > 0.12f) add(19)
        if (normalizedY < -0.12f) add(16)
        if (normalizedY > 0.12f) add(17)
    }
    // Only the differences are sent, releases before presses. Moving from {18} to {18, 17} sends
    // one press, for 17.
    active.minus(selected).forEach { onKey(it, false) }
    selected.minus(active).forEach { onKey(it, true) }
    return selected
}

/*
 * Turns gamepad, joystick and D-pad input into UI actions passed to dispatch. Button presses go
 * through an optional key-code remap and a fixed table of actions. Hat or stick motion picks one
 * direction using hysteresis. A held direction sends an immediate action, then repeats from a
 * main-looper handler after 300 ms and every 180 ms after that. The key and axis paths share the
 * last key direction, its device and its timestamp, so the same direction arriving through both
 * paths within 180 ms is dispatched once. reset clears all of this and cancels the pending repeat.
 */
package com.pelririo.nelkano.ui.components

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.pelririo.nelkano.application.GamepadUiAction
import kotlin.math.abs

class AndroidGamepadUiRouter(
    private val dispatch: (GamepadUiAction) -> Unit,
    private val mapping: (Int) -> Int? = { null },
    private val enabled: () -> Boolean = { true }
) {
    // Direction currently held by the analog path, or null when centered; the repeat runnable
    // stops as soon as this is null.
    private var axisDirection: GamepadUiAction? = null
    // Device id of the analog path, with -1 meaning none.
    private var axisDevice = -1
    private var lastKeyDirection: GamepadUiAction? = null
    private var keyDevice = -1
    // Uptime in ms of the last dispatched directional key; both paths compare it against a 180 ms
    // window.
    private var lastKeyNavigation = 0L
    private val handler = Handler(Looper.getMainLooper())
    // Re-dispatches the held axis direction every 180 ms. It resets everything instead when input
    // is disabled or the axis device id no longer resolves; the device check is skipped while
    // axisDevice is -1.
    private val repeat = object : Runnable {
        override fun run() {
            val direction = axisDirection ?: return
            if (!enabled() || axisDevice >= 0 && InputDevice.getDevice(axisDevice) == null) {
                reset()
                return
            }
            dispatch(direction)
            handler.postDelayed(this, 180)
        }
    }

    // True when the event source, or the device's declared sources, contain every bit of gamepad,
    // joystick or D-pad; with a null device only the event source counts.
    private fun gamepad(source: Int, device: InputDevice?) = listOf(InputDevice.SOURCE_GAMEPAD, InputDevice.SOURCE_JOYSTICK, InputDevice.SOURCE_DPAD).any { (source and it) == it || (device?.sources?.and(it) == it) }

    fun key(event: KeyEvent): Boolean {
        if (!enabled() || !gamepad(event.source, event.device)) return false
        // A non-null mapping result replaces the key code; null keeps the original.
        val code = mapping(event.keyCode) ?: event.keyCode
        val action = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> GamepadUiAction.UP
            KeyEvent.KEYCODE_DPAD_DOWN -> GamepadUiAction.DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> GamepadUiAction.LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> GamepadUiAction.RIGHT
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_1, KeyEvent.KEYCODE_BUTTON_3 -> GamepadUiAction.ACCEPT
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_BUTTON_2, KeyEvent.KEYCODE_BUTTON_4 -> GamepadUiAction.BACK
            KeyEvent.KEYCODE_BUTTON_X -> GamepadUiAction.SECONDARY
            KeyEvent.KEYCODE_BUTTON_L1 -> GamepadUiAction.PREVIOUS_SECTION
            KeyEvent.KEYCODE_BUTTON_R1 -> GamepadUiAction.NEXT_SECTION
            else -> return false
        }
        // Key up from the same device for the remembered direction clears lastKeyDirection, so the
        // motion path stops suppressing that direction.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val continuous = action in setOf(GamepadUiAction.UP, GamepadUiAction.DOWN, GamepadUiAction.LEFT, GamepadUiAction.RIGHT)
            val now = SystemClock.uptimeMillis()
            // If the analog path on this device already holds this direction, the key press is
            // swallowed without dispatch.
            val repeatedAxis = continuous && axisDevice == event.deviceId && axisDirection == action
            // Auto-repeats are always swallowed for non-directional actions. For a direction they
            // are swallowed only inside 180 ms of the last dispatch from the same device: a repeat
            // 100 ms after it is dropped, while one at 200 ms dispatches and refreshes the
            // timestamp.
            val repeatedKey = event.repeatCount > 0 && (!continuous || keyDevice == event.deviceId && action == lastKeyDirection && now - lastKeyNavigation < 180)
            if (repeatedAxis || (event.repeatCount > 0 && repeatedKey)) return true
            dispatch(action)
            // Only directions are recorded, since only they can collide with the axis path.
            if (continuous) {
                lastKeyDirection = action
                keyDevice = event.deviceId
                lastKeyNavigation = now
            }
        } else if (event.action == KeyEvent.ACTION_UP && keyDevice == event.deviceId && action == lastKeyDirection) lastKeyDirection = null
        // Every recognized button reports true on both down and up.
        return true
    }

    fun motion(event: MotionEvent): Boolean {
        // Only ACTION_MOVE is handled; other motion actions return false.
        if (!enabled() || !gamepad(event.source, event.device) || event.action != MotionEvent.ACTION_MOVE) return false
        // Values inside the device's flat zone for the axis read as 0. The source-specific range
        // is tried first, then any range, then 0.15.
        fun axis(axis: Int): Float {
            val range = event.device?.getMotionRange(axis, event.source) ?: event.device?.getMotionRange(axis)
            val value = event.getAxisValue(axis)
            return if (abs(value) > (range?.flat ?: 0.15f)) value else 0f
        }
        var x = axis(MotionEvent.AXIS_HAT_X)
        var y = axis(MotionEvent.AXIS_HAT_Y)
        // Hat axes win; the stick is read only when both hat values are below 0.25.
        if (abs(x) < .25f && abs(y) < .25f) {
            x = axis(MotionEvent.AXIS_X)
            y = axis(MotionEvent.AXIS_Y)
        }
        // Hysteresis: once a direction is active on this device, a lower
        // threshold keeps it held.
        val threshold = if (axisDirection != null && axisDevice == event.deviceId) .3f else .55f
        val magnitude = maxOf(abs(x), abs(y))
        // The larger axis decides, and ties go vertical. With x=0.6, y=-0.4 and threshold 0.55,
        // the magnitude is 0.6 and the result is RIGHT. With x=y=0.5 the result is DOWN, since
        // positive Y points down.
        val next = when {
            magnitude < threshold -> null
            abs(x) > abs(y) -> if (x > 0) GamepadUiAction.RIGHT else GamepadUiAction.LEFT
            y > 0 -> GamepadUiAction.DOWN
            else -> GamepadUiAction.UP
        }
        // An unchanged direction on the same device keeps the running repeat and dispatches
        // nothing.
        if (next == axisDirection && axisDevice == event.deviceId) return true
        // Any change cancels the pending repeat; a change to null leaves it cancelled.
        handler.removeCallbacks(repeat)
        axisDirection = next; axisDevice = event.deviceId
        if (next != null) {
            // The immediate dispatch is skipped if the key path sent this direction on this device
            // within 180 ms, but the repeat is still armed.
            if (keyDevice != event.deviceId || lastKeyDirection != next || SystemClock.uptimeMillis() - lastKeyNavigation >= 180) dispatch(next)
            handler.postDelayed(repeat, 300)
        }
        return true
    }

    // Also called by the repeat runnable when input becomes disabled or the device disappears.
    fun reset() {
        handler.removeCallbacks(repeat)
        axisDirection = null; axisDevice = -1
        lastKeyDirection = null; keyDevice = -1; lastKeyNavigation = 0
    }
}

/*
 * Routes Android gamepad key and motion events to the active emulation session in one of two ways.
 * For most sessions it builds a 32-bit button mask whose bit changes become key requests; for
 * sessions whose binding is external it sends native control values. A caller takes ownership
 * through `call` with "input.configure", which installs bit bindings and ps1 key masks.
 * "input.capture" waits for the next key or axis so a binding can be learned, and `release` gives
 * ownership back. The key and motion handlers record per-device masks in keyMasks and axesMasks,
 * and `publish` merges them into `applied`, sending presses at once and releases after a minimum
 * hold. `clear` runs on focus loss, blocking, session change and reconfiguration, and releases
 * every held key and native input.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import android.content.Intent
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent

import com.pelririo.nelkano.application.GamepadUiEvents
import com.pelririo.nelkano.application.PlayerInputMode
import com.pelririo.nelkano.application.PlayerOperation
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.NativeControlDescriptor
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.axisValue

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.abs

internal class AndroidGamepadOperations(
    private val context: Context,
    private val sessions: SessionOwner,
    private val scope: CoroutineScope,
) : InputManager.InputDeviceListener {
    /**
     * Used by the export and import operations, and cancelled for a caller in `release`.
     */
    val profileFiles = com.pelririo.nelkano.platform.android.AndroidGamepadProfileFiles(context)
    private val input = context.getSystemService(Context.INPUT_SERVICE) as InputManager
    /**
     * True only while an owner has configured input; reset in `release`.
     */
    private val enabledState = MutableStateFlow(false)
    val enabled = enabledState.asStateFlow()
    val navigation = GamepadUiEvents()
    val playerInputMode = PlayerInputMode()
    /**
     * Set from the device list on attach and detach, and also forced true whenever controller
     * input is observed.
     */
    private val connectedState = MutableStateFlow(false)
    val connected = connectedState.asStateFlow()
    var windowFocused = true
        set(value) {
            // Only losing focus clears, and it clears before the field changes, so held keys are
            // released while the old state still applies.
            if (!value) clear()
            field = value
        }

    @Volatile
    var blocked = false
        set(value) {
            // Only the false-to-true transition clears; setting true again while already blocked
            // does nothing.
            if (value && !field) clear()
            field = value
        }

    /**
     * The `who` string that configured input; while null, `eligible` rejects every event.
     */
    @Volatile
    private var owner: String? = null

    /**
     * Maps a bit index 0..31 to "KEY:<keyCode>" or "AXIS:<axis>:POS|NEG", as validated in
     * "input.configure".
     */
    @Volatile
    private var bindings: Map<Int, String> = emptyMap()

    /**
     * Maps an Android key code to a 16-bit ps1 mask, which `ps1Mask` translates into game bits.
     */
    @Volatile
    private var ps1Bindings: Map<Int, Int> = emptyMap()
    /**
     * Per device, each held key code maps to the bits it contributes, so releasing one key removes
     * only its bits.
     */
    private val keyMasks = mutableMapOf<Int, MutableMap<Int, Int>>()
    /**
     * Per device, the bits produced by the most recent motion event; replaced wholesale on each
     * event.
     */
    private val axesMasks = mutableMapOf<Int, Int>()
    /**
     * Bits currently reported to the session as pressed; a single bank, so the bit id in `publish`
     * equals the bit index.
     */
    private val applied = intArrayOf(0)
    /**
     * Press time in uptime milliseconds, per bit id, used to enforce the minimum hold.
     */
    private val started = mutableMapOf<Int, Long>()
    private val releases = mutableMapOf<Int, Job>()
    private var capture: CompletableDeferred<String?>? = null
    /**
     * -1 accepts input from any device during capture.
     */
    private var captureDevice = -1
    /**
     * Per device, the last value sent for each (port, control id); skips repeated sends and
     * records which device owners need a release.
     */
    private val nativeApplied = mutableMapOf<Int, MutableMap<Pair<String, String>, Double>>()
    /**
     * Session the current masks belong to; delayed releases compare against it before sending.
     */
    private var reference: SessionReference? = null

    init {
        refreshConnected()
        input.registerInputDeviceListener(this, Handler(Looper.getMainLooper()))
        scope.launch {
            sessions.state.collect { state ->
                val active = state as? SessionState.Active
                // Same session: if input no longer routes to the game (paused, unfocused, etc.)
                // but anything is still held, release it. Any other session, including none,
                // clears first and only then adopts the new reference, because `clear` releases
                // native inputs against the old reference.
                if (active?.session == reference) {
                    if (!playing() && (applied.any { it != 0 } || nativeApplied.isNotEmpty())) {
                        clear()
                    }
                } else {
                    clear()
                    reference = active?.session
                }
            }
        }
    }

    /**
     * UI navigation is offered only when focused, with no capture pending, and either with no
     * owner or while input is not routed to the game.
     */
    val navigationAvailable get() = windowFocused && capture == null && (owner == null || !playing())
    /**
     * One owner string per device, so each pad's native inputs can be released on their own.
     */
    private fun nativeOwner(id: Int) = "host:android-gamepad:$id"

    // Connected gamepads, ordered by device id, are matched to the engine's ports in order.
    private fun nativePort(active: SessionState.Active, id: Int): String? {
        val devices = InputDevice.getDeviceIds().asList().mapNotNull(::device).filter(::gamepad).sortedBy(InputDevice::getId)
        val ports = active.engineControls.map { it.port }.distinct()
        // Example: gamepads with ids 5 and 9 and ports ["p1","p2"] give id 9 the port "p2". A
        // device beyond the port count, or one not in the list (indexOfFirst returns -1), gets
        // null.
        return ports.getOrNull(devices.indexOfFirst { it.id == id })
    }

    private fun nativeSend(
        active: SessionState.Active,
        deviceId: Int,
        control: NativeControlDescriptor,
        value: Double,
    ) {
        val values = nativeApplied.getOrPut(deviceId, ::mutableMapOf)
        val coordinate = control.port to control.id
        // A control never sent is compared against its default, so an initial release at the
        // default value sends nothing.
        if ((values[coordinate] ?: control.defaultValue) == value) return
        values[coordinate] = value
        sessions.requestNativeInput(
            active.session,
            nativeOwner(deviceId),
            control.port,
            control.id,
            value,
        )
    }

    private fun nativeKey(
        active: SessionState.Active,
        event: KeyEvent,
        bit: Int,
    ) {
        // The bit becomes a legacy key number through `gameKey`; bits with no mapping are ignored.
        val key = gameKey(bit) ?: return
        val port = nativePort(active, event.deviceId)
        active.engineControls.filter { it.port == port && it.kind == "button" && it.legacyKey == key }
            .forEach {
                // Key down sends the control's max; every other action, including up, sends its
                // default.
                val value = if (event.action == KeyEvent.ACTION_DOWN) it.max else it.defaultValue
                nativeSend(active, event.deviceId, it, value)
            }
    }

    private fun device(id: Int) = InputDevice.getDevice(id)

    /**
     * Virtual devices are excluded; any one of the gamepad, joystick or dpad source flags fully
     * present qualifies.
     */
    private fun gamepad(d: InputDevice) =
        !d.isVirtual && (
            d.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
                d.sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK ||
                d.sources and InputDevice.SOURCE_DPAD == InputDevice.SOURCE_DPAD
        )

    suspend fun call(
        who: String,
        method: String,
        args: JSONArray,
    ): Any? =
        withContext(Dispatchers.Main.immediate) {
            when (method) {
                "input.snapshot" ->
                    JSONObject()
                        .put(
                            "devices",
                            JSONArray(
                                InputDevice.getDeviceIds().asList().mapNotNull(::device).filter(::gamepad)
                                    .map { JSONObject().put("id", it.id).put("name", it.name).put("descriptor", it.descriptor) },
                            ),
                        ).put("bindings", JSONObject(bindings.mapKeys { it.key.toString() }))

                "input.capture" -> {
                    // Only the owner may capture, and only one capture can run at a time.
                    if (owner != who) error("input-owner-mismatch")
                    if (capture != null) error("capture-busy")
                    captureDevice = args.optInt(0, -1)
                    val deferred = CompletableDeferred<String?>()
                    capture = deferred
                    try {
                        // Waits up to 30 s. A timeout, `release`, or removal of the captured
                        // device all yield a null token, which is reported as cancelled.
                        val token = withTimeoutOrNull(30_000L) { deferred.await() }
                        JSONObject().put("cancelled", token == null).also { if (token != null) it.put("token", token) }
                    } finally {
                        // Reset even when the caller's coroutine is cancelled, so a later capture
                        // is not refused as busy.
                        capture = null
                    }
                }

                "input.configure" -> {
                    // Allowed while unowned or already owned by the same caller; another owner is
                    // refused.
                    if (owner != null && owner != who) error("input-owner-busy")
                    val requested =
                        args.getJSONObject(0).let { object0 ->
                            require(object0.length() <= 32)
                            object0.keys().asSequence()
                                .associate { key ->
                                    val bit = key.toInt()
                                    val binding = object0.getString(key)
                                    require(bit in 0..<32 && binding.matches(Regex("KEY:[0-9]{1,10}|AXIS:[0-9]{1,3}:(POS|NEG)"))) {
                                        "invalid-binding"
                                    }
                                    bit to binding
                                }
                        }
                    // Optional second argument, up to 512 entries; a key is an Android key code
                    // and its value a 16-bit mask.
                    val requestedPs1 =
                        (args.optJSONObject(1) ?: JSONObject()).let { object1 ->
                            require(object1.length() <= 512)
                            object1.keys().asSequence()
                                .associate { key ->
                                    val bit = key.toInt()
                                    val mask = object1.getInt(key)
                                    require(bit >= 0 && mask in 0..<0x10000)
                                    bit to mask
                                }
                        }
                    // Both maps are fully validated before this point, so a rejected request
                    // leaves the previous owner and bindings in place. Clearing first releases
                    // keys held under the old bindings.
                    clear()
                    owner = who
                    enabledState.value = true
                    bindings = requested
                    ps1Bindings = requestedPs1
                    true
                }

                "input.release" -> {
                    // Reports success even when the caller was not the owner and nothing changed.
                    release(who)
                    true
                }

                "input.settings" -> {
                    // The new-task flag is added because the context is not assumed to be an
                    // Activity.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_BLUETOOTH_SETTINGS,
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    true
                }

                "input.exportProfile", "input.importProfile" -> {
                    // Profile transfer is refused only when someone else owns input.
                    if (owner != null && owner != who) error("input-owner-mismatch")
                    profileFiles.transfer(who, method == "input.exportProfile", args.optJSONObject(0))
                }

                else -> error("unknown-input-operation")
            }
        }

    fun release(who: String) {
        // Any caller's pending profile transfer is cancelled, owner or not.
        profileFiles.cancel(who)
        if (owner == who) {
            clear()
            owner = null
            enabledState.value = false
            bindings = emptyMap()
            ps1Bindings = emptyMap()
            // Completes a pending capture with null, so "input.capture" returns cancelled.
            capture?.complete(null)
        }
    }

    /**
     * Requires an owner and an event whose device passes `gamepad`.
     */
    private fun eligible(event: InputEvent) = owner != null && event.device?.let(::gamepad) == true

    private fun refreshConnected() {
        connectedState.value = InputDevice.getDeviceIds().any { device(it)?.let(::gamepad) == true }
        // Tells the mode tracker only when no gamepad remains.
        if (!connectedState.value) playerInputMode.controllerDisconnected()
    }

    fun observeControllerInput(event: InputEvent) {
        // Unlike `eligible`, needs no owner and also accepts events whose source alone carries
        // gamepad or joystick bits.
        val controller =
            event.device?.let(::gamepad) == true ||
                listOf(InputDevice.SOURCE_GAMEPAD, InputDevice.SOURCE_JOYSTICK).any { event.source and it == it }
        if (!controller) return
        connectedState.value = true
        // True for a key down, or for a move where some listed axis passes the threshold; other
        // events still count as controller input, just not as a baseline.
        val baseline =
            when (event) {
                is MotionEvent ->
                    event.actionMasked == MotionEvent.ACTION_MOVE &&
                        listOf(
                            MotionEvent.AXIS_X,
                            MotionEvent.AXIS_Y,
                            MotionEvent.AXIS_Z,
                            MotionEvent.AXIS_RZ,
                            MotionEvent.AXIS_HAT_X,
                            MotionEvent.AXIS_HAT_Y,
                            MotionEvent.AXIS_LTRIGGER,
                            MotionEvent.AXIS_RTRIGGER,
                            MotionEvent.AXIS_GAS,
                            MotionEvent.AXIS_BRAKE,
                        ).any { axis ->
                            val range = event.device?.getMotionRange(axis, event.source)
                            val value = event.getAxisValue(axis)
                            // Triggers reporting a signed range are rescaled to 0..1 before the threshold check.
                            val normalized =
                                axis in listOf(MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS, MotionEvent.AXIS_BRAKE) &&
                                    range != null &&
                                    range.min < 0f
                            val magnitude =
                                if (normalized) {
                                    (value - range.min) / (range.max - range.min)
                                } else {
                                    abs(value)
                                }
                            // The device's flat (dead zone) raises the threshold when it exceeds
                            // 0.25.
                            magnitude > maxOf(0.25f, range?.flat ?: 0f)
                        }
                is KeyEvent -> event.action == KeyEvent.ACTION_DOWN
                else -> false
            }
        playerInputMode.controllerInput(baseline)
    }

    fun uiKeyCode(code: Int): Int? =
        bindings.entries.firstOrNull { it.value == "KEY:$code" }?.key?.let {
            when (it) {
                0, 3 -> KeyEvent.KEYCODE_DPAD_CENTER
                1, 2 -> KeyEvent.KEYCODE_BACK
                4 -> KeyEvent.KEYCODE_DPAD_RIGHT
                5 -> KeyEvent.KEYCODE_DPAD_LEFT
                6 -> KeyEvent.KEYCODE_DPAD_UP
                7 -> KeyEvent.KEYCODE_DPAD_DOWN
                8 -> KeyEvent.KEYCODE_BUTTON_R1
                9 -> KeyEvent.KEYCODE_BUTTON_L1
                else -> null
            }
        }

    private fun playing(): Boolean {
        val active = sessions.state.value as? SessionState.Active ?: return false
        return GamepadButtons.routesToGame(
            windowFocused,
            blocked,
            active.paused,
            active.presentation?.fullscreen == true,
            active.game.systemId,
        )
    }

    fun key(event: KeyEvent): Boolean {
        if (!eligible(event)) return false
        if (capture != null) {
            // During capture every key from an eligible pad is consumed, but only the first down
            // from the chosen device completes it.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && (captureDevice < 0 || captureDevice == event.deviceId)) {
                capture?.complete("KEY:${event.keyCode}")
            }
            return true
        }
        val active = sessions.state.value as? SessionState.Active ?: return false
        // A bit given a pad button no longer answers to its default one.
        val bit = bindings.entries.firstOrNull { it.value == "KEY:${event.keyCode}" }?.key
            ?: fallback(event.keyCode, active.game.systemId).takeUnless { it in bindings } ?: -1
        // Bit 10 toggles fullscreen on its first down and is consumed even when input is not
        // routed to the game, as long as the window is focused and unblocked.
        if (bit == 10 && !blocked && windowFocused) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                sessions.requestPresentation(
                    active.session,
                    PlayerOperation.FULLSCREEN,
                    active.presentation?.fullscreen != true,
                )
            }
            return true
        }
        if (!playing()) return false
        // External sessions take the native path; the event is consumed only if it resolved to a
        // bit.
        if (active.binding?.external == true) {
            if (bit >= 0) nativeKey(active, event, bit)
            return bit >= 0
        }
        // ps1 key bindings are looked up by key code and take precedence over bit bindings. A
        // repeated down changes nothing but is still published and consumed.
        if (active.game.systemId == "ps1" && ps1Bindings.containsKey(event.keyCode)) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                keyMasks.getOrPut(event.deviceId, ::mutableMapOf)[event.keyCode] = ps1Mask(ps1Bindings.getValue(event.keyCode))
            } else if (event.action == KeyEvent.ACTION_UP) {
                keyMasks[event.deviceId]?.remove(event.keyCode)
            }
            publish()
            return true
        }
        if (bit < 0) return false
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Repeats are consumed without republishing, so holding a key sends a single press.
            if (event.repeatCount != 0) return true
            keyMasks.getOrPut(event.deviceId, ::mutableMapOf)[event.keyCode] = 1 shl bit
        } else if (event.action == KeyEvent.ACTION_UP) {
            keyMasks[event.deviceId]?.remove(event.keyCode)
        } else {
            // Actions other than down and up are consumed without changing state.
            return true
        }
        publish()
        return true
    }

    fun motion(event: MotionEvent): Boolean {
        // Only ACTION_MOVE events are handled, and only from eligible devices.
        if (!eligible(event) || event.action != MotionEvent.ACTION_MOVE) return false
        if (capture != null) {
            if (captureDevice < 0 || captureDevice == event.deviceId) {
                // The capture axis is the one with the largest dead-zoned magnitude; it must reach
                // 0.55. Example: AXIS_Y at -0.8 completes with "AXIS:1:NEG".
                val axis =
                    GamepadButtons.CAPTURE_AXES.maxByOrNull {
                        kotlin.math.abs(event.motionAxis(it))
                    }!!
                val value = event.motionAxis(axis)
                if (kotlin.math.abs(value) >= 0.55f) {
                    capture?.complete("AXIS:$axis:${if (value > 0) "POS" else "NEG"}")
                }
            }
            return true
        }
        if (!playing()) return false
        // `playing` returned true only for an Active state, read from the same flow just before.
        val active = sessions.state.value as SessionState.Active
        val system = active.game.systemId
        if (active.binding?.external == true) {
            val port = nativePort(active, event.deviceId)
            // The right stick is Z/RZ when both are signed axes, otherwise RX/RY; with neither,
            // right-stick controls receive 0.
            val analog =
                listOf(
                    MotionEvent.AXIS_Z to MotionEvent.AXIS_RZ,
                    MotionEvent.AXIS_RX to MotionEvent.AXIS_RY,
                ).firstOrNull { event.pairAvailable(it) }
            active.engineControls.filter { it.port == port }
                .forEach { control ->
                    val value =
                        when (control.semantic) {
                            "left-trigger" -> maxOf(event.motionAxis(MotionEvent.AXIS_LTRIGGER), event.motionAxis(MotionEvent.AXIS_BRAKE))
                            "right-trigger" -> maxOf(event.motionAxis(MotionEvent.AXIS_RTRIGGER), event.motionAxis(MotionEvent.AXIS_GAS))
                            "left-x" -> event.motionAxis(MotionEvent.AXIS_X)
                            "left-y" -> event.motionAxis(MotionEvent.AXIS_Y)
                            "right-x" -> analog?.first?.let { event.motionAxis(it) } ?: 0f
                            "right-y" -> analog?.second?.let { event.motionAxis(it) } ?: 0f
                            else -> null
                        }
                    if (value != null) {
                        nativeSend(active, event.deviceId, control, control.axisValue(value.toDouble()))
                    } else if (control.kind == "button") {
                        // Legacy keys 16-19 are the hat directions: up, down, left, right.
                        val pressed = when (control.legacyKey) {
                            16 -> event.motionAxis(MotionEvent.AXIS_HAT_Y) < -0.55f
                            17 -> event.motionAxis(MotionEvent.AXIS_HAT_Y) > 0.55f
                            18 -> event.motionAxis(MotionEvent.AXIS_HAT_X) < -0.55f
                            19 -> event.motionAxis(MotionEvent.AXIS_HAT_X) > 0.55f
                            else -> null
                        }
                        if (pressed != null) {
                            nativeSend(
                                active,
                                event.deviceId,
                                control,
                                if (pressed) {
                                    control.max
                                } else {
                                    control.defaultValue
                                },
                            )
                        }
                    }
                }
            return true
        }
        // Mask path: the hat normally drives the d-pad bits 4..7.
        var x = event.motionAxis(MotionEvent.AXIS_HAT_X)
        var y = event.motionAxis(MotionEvent.AXIS_HAT_Y)
        // Without hat input, the stick pair with the strongest deflection drives the d-pad.
        if (kotlin.math.abs(x) < 0.25f && kotlin.math.abs(y) < 0.25f) {
            val pair =
                listOf(
                    MotionEvent.AXIS_X to MotionEvent.AXIS_Y,
                    MotionEvent.AXIS_Z to MotionEvent.AXIS_RZ,
                    MotionEvent.AXIS_RX to MotionEvent.AXIS_RY,
                ).filter { event.pairAvailable(it) }
                    .maxByOrNull { maxOf(kotlin.math.abs(event.motionAxis(it.first)), kotlin.math.abs(event.motionAxis(it.second))) }
            if (pair != null) {
                x = event.motionAxis(pair.first)
                y = event.motionAxis(pair.second)
            }
        }
        // The previous mask supplies the hysteresis in `direction` and decides which side wins
        // when opposites conflict.
        val previous = axesMasks[event.deviceId] ?: 0
        var current = 0

        // A direction already held stays held down to a lower threshold.
        fun direction(
            value: Float,
            up: Int,
            down: Int,
        ) {
            current =
                current or
                    // `up` is the bit for a positive value. Example: with bit 4 already held, 0.4
                    // keeps it, since it is above 0.3; without it held, 0.4 sets nothing, since it
                    // is below 0.55.
                    if (value > 0.55f || value > 0.3f && previous and (1 shl up) != 0) {
                        1 shl up
                    } else if (value < -0.55f || value < -0.3f && previous and (1 shl down) != 0) {
                        1 shl down
                    } else {
                        0
                    }
        }
        // psp and gamecube keep the hat (bits 4..7) apart from the left stick (bits 18..21), and
        // gamecube adds a second stick on bits 22..25. The hat-or-stick x and y computed above are
        // unused here.
        if (system == "psp" || system == "gamecube") {
            direction(event.motionAxis(MotionEvent.AXIS_HAT_X), 4, 5)
            direction(event.motionAxis(MotionEvent.AXIS_HAT_Y), 7, 6)
            direction(event.motionAxis(MotionEvent.AXIS_X), 21, 20)
            direction(event.motionAxis(MotionEvent.AXIS_Y), 19, 18)
            if (system == "gamecube") {
                listOf(MotionEvent.AXIS_Z to MotionEvent.AXIS_RZ, MotionEvent.AXIS_RX to MotionEvent.AXIS_RY)
                    .firstOrNull { event.pairAvailable(it) }?.let {
                        direction(event.motionAxis(it.first), 25, 24)
                        direction(event.motionAxis(it.second), 23, 22)
                    }
            }
        } else {
            direction(x, 4, 5)
            direction(y, 7, 6)
        }
        current =
            current or
                // Trigger bits come from GamepadButtons for the system, with the larger of each
                // trigger/gas or trigger/brake pair and the previous mask passed along.
                GamepadButtons.triggers(
                    system,
                    maxOf(event.trigger(MotionEvent.AXIS_LTRIGGER), event.trigger(MotionEvent.AXIS_BRAKE)),
                    maxOf(event.trigger(MotionEvent.AXIS_RTRIGGER), event.trigger(MotionEvent.AXIS_GAS)),
                    previous,
                )
        // Axis bindings from "input.configure" are applied on top of the mask built so far.
        current =
            GamepadAxisMappingResolver.resolve(bindings, null, { event.motionAxis(it) }, current)
        // Opposite directions cannot both be held; one of them is dropped.
        for ((useful, opposite) in
            listOf(
                4 to 5,
                6 to 7,
                18 to 19,
                20 to 21,
                22 to 23,
                24 to 25,
            )) {
            if (current and (1 shl useful) != 0 && current and (1 shl opposite) != 0) {
                // The side held in the previous mask is kept. Example: previous held 5 and now
                // both 4 and 5 are set, so 4 is cleared; if neither was held before, 5 is cleared.
                val cleared = if (previous and (1 shl opposite) == 0) opposite else useful
                current = current and (1 shl cleared).inv()
            }
        }
        axesMasks[event.deviceId] = current
        publish()
        return true
    }

    private fun MotionEvent.motionAxis(axis: Int): Float {
        // Gives 0 when the device lacks the axis or the value lies within its flat dead zone.
        val range = device?.getMotionRange(axis, source) ?: return 0f
        val value = getAxisValue(axis)
        return if (abs(value) > range.flat) value else 0f
    }

    private fun MotionEvent.pairAvailable(pair: Pair<Int, Int>) =
        listOf(pair.first, pair.second).all { device?.getMotionRange(it, source)?.let { range -> range.min < 0f } == true }

    // An axis bound explicitly as a positive mapping is left to the mapping resolver.
    private fun MotionEvent.trigger(axis: Int): Float {
        if (bindings.values.contains("AXIS:$axis:POS")) return 0f
        return motionAxis(axis)
    }

    private fun fallback(
        code: Int,
        system: String,
    ) = GamepadButtons.fallback(code, system)

    private fun ps1Mask(mask: Int): Int {
        // Input bit i of the 16-bit mask sets output bit bits[i]; input bits that are clear
        // contribute nothing.
        val bits = intArrayOf(2, 15, 17, 3, 6, 4, 7, 5, 13, 14, 9, 8, 12, 1, 0, 11)
        var output = 0
        (0..<16).forEach {
            if (mask and (1 shl it) != 0) {
                output = output or (1 shl bits[it])
            }
        }
        return output
    }

    /**
     * Gives the key number passed to requestKey for a bit, or null when the bit sends no key. Bit
     * 10 has no entry because it toggles fullscreen instead.
     */
    private fun gameKey(bit: Int): Int? {
        val game = (sessions.state.value as? SessionState.Active)?.game
        val system = game?.systemId
        // ps1 and psp override only bits 0, 1, 15 and 17; every other bit falls through to the
        // general table.
        if (system == "ps1" || system == "psp") {
            when (bit) {
                0 -> return 21
                1 -> return 20
                15 -> return 31
                17 -> return 32
            }
        }
        if (game != null && system == "chip8") {
            // Bits 16-31 address the hex keypad directly.
            if (bit in 16..31) return bit - 16
            // The title check is case-insensitive and changes the key chosen for bits 0, 1, 5, 6
            // and 7.
            val tetris = game.title.contains("tetris", true)
            if (bit in 18..25) return bit + 15
            if (bit == 6) return if (tetris) 4 else 2
            if (bit == 5) return if (tetris) 5 else 4
            if (bit == 4) return 6
            if (bit == 7) return if (tetris) 7 else 8
            if (bit == 0) return if (tetris) 4 else 5
            if (bit == 1) return if (tetris) 7 else 0
            return null
        }
        return when (bit) {
            in 18..25 -> bit + 15
            0 -> 20
            1 -> 21
            2 -> 26
            3 -> 27
            4 -> 19
            5 -> 18
            6 -> 16
            7 -> 17
            8 -> 25
            9 -> 24
            11 -> 22
            12 -> 23
            13 -> 29
            14 -> 30
            in 16..31 -> bit - 16
            else -> null
        }
    }

    private fun publish() {
        val desired = intArrayOf(0)
        (keyMasks.keys + axesMasks.keys).forEach {
            desired[0] = desired[0] or (keyMasks[it]?.values?.fold(0) { a, b -> a or b } ?: 0) or (axesMasks[it] ?: 0)
        }
        applied.indices.forEach { bank ->
            repeat(32) { bit ->
                val mask = 1 shl bit
                val want = desired[bank] and mask != 0
                val have = applied[bank] and mask != 0
                val id = bank * 32 + bit
                if (want) {
                    // A renewed want cancels a pending release, so a quick re-press keeps the key
                    // held without sending new key events.
                    releases.remove(id)?.cancel()
                    if (!have) {
                        applied[bank] = applied[bank] or mask
                        started[id] = SystemClock.uptimeMillis()
                        // Bit 10 toggles fullscreen when first pressed instead of sending a key.
                        if (bit == 10) {
                            (sessions.state.value as? SessionState.Active)?.let {
                                sessions.requestPresentation(
                                    it.session,
                                    PlayerOperation.FULLSCREEN,
                                    it.presentation?.fullscreen != true,
                                )
                            }
                        } else {
                            gameKey(bit)?.let { sessions.requestKey(it, true) }
                        }
                    }
                } else if (have && releases[id] == null) {
                    // Example: pressed at 1000 ms and released at 1030 ms, so the release waits 90
                    // ms; a press already 120 ms old or more releases at once.
                    val session = reference
                    // Releases are delayed so every press lasts at least 120 ms.
                    releases[id] =
                        scope.launch {
                            delay(
                                (120L - (SystemClock.uptimeMillis() - (started[id] ?: 0L)))
                                    .coerceAtLeast(0L),
                            )
                            // If the session changed in the meantime, the bit is left alone,
                            // because `clear` has already reset it and sent the release.
                            if (reference == session) {
                                applied[bank] = applied[bank] and mask.inv()
                                gameKey(bit)?.let { sessions.requestKey(it, false) }
                            }
                            releases.remove(id)
                        }
                }
            }
        }
    }

    fun clear() {
        // Native inputs are released per device against the session they were sent to, before
        // `reference` can move on.
        reference?.let { session -> nativeApplied.keys.toList().forEach { sessions.requestReleaseNativeInput(nativeOwner(it), session) } }
        nativeApplied.clear()
        applied.indices.forEach { bank ->
            repeat(32) { bit ->
                if (applied[bank] and (1 shl bit) != 0) gameKey(bit)?.let { sessions.requestKey(it, false) }
            }
        }
        releases.values.forEach { it.cancel() }
        releases.clear()
        keyMasks.clear()
        axesMasks.clear()
        started.clear()
        applied.fill(0)
    }

    override fun onInputDeviceAdded(id: Int) {
        refreshConnected()
    }

    /**
     * A changed device is treated as removed: its state is dropped and rebuilt from its next
     * events.
     */
    override fun onInputDeviceChanged(id: Int) = onInputDeviceRemoved(id)

    override fun onInputDeviceRemoved(id: Int) {
        // Only this device's native owner is released; other pads keep their inputs.
        if (nativeApplied.remove(id) != null) reference?.let { sessions.requestReleaseNativeInput(nativeOwner(id), it) }
        keyMasks.remove(id)
        axesMasks.remove(id)
        // Republishing releases the bits this device held (after the minimum hold) unless another
        // device still holds them.
        publish()
        // A capture waiting on this device ends as cancelled.
        if (captureDevice == id) capture?.complete(null)
        refreshConnected()
    }
}

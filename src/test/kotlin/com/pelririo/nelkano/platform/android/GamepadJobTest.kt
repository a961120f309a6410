package com.pelririo.nelkano.platform.android

import android.app.Application
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import com.pelririo.nelkano.adapters.cores.Chip8CoreFactory
import com.pelririo.nelkano.application.CoreRegistry
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.NativeEngineConnector
import com.pelririo.nelkano.domain.NativeEngineDescriptor
import com.pelririo.nelkano.domain.ResourceRef
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.util.ReflectionHelpers

/** A connected gamepad plays a game, and a module remaps a button and saves and loads the profile. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GamepadJobTest {
    private val context = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Draws a 4-pixel bar, waits for CHIP-8 key 0, then beeps and erases the bar.
    private val rom = byteArrayOf(0x62, 0x3C, 0xA2.toByte(), 0x10, 0xD0.toByte(), 0x11, 0xE1.toByte(), 0x9E.toByte(), 0x12, 0x06,
        0xF2.toByte(), 0x18, 0xD0.toByte(), 0x11, 0x12, 0x0E, 0xF0.toByte())
    private val sessions = SessionOwner(
        CoreRegistry(Chip8CoreFactory { rom }, object : NativeEngineConnector {
            override suspend fun open(engine: NativeEngineDescriptor, game: GameDescriptor, binding: CoreBinding) = error("no external engines")
        }),
        AndroidGameResources(context),
        scope,
    )
    private val owner = "nelkano.controls@module"

    @Before
    fun connectGamepad() {
        val pad = ShadowInputDevice.makeInputDeviceNamed("Test pad")
        ReflectionHelpers.setField(pad, "mId", PAD)
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
        shadowOf(context.getSystemService(InputManager::class.java)).addInputDevice(pad)
    }

    @After
    fun stop() {
        main { sessions.close() }
        scope.cancel()
    }

    /** Runs [block] off the main thread while this (main) thread runs what it posts to the main looper. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> main(block: suspend CoroutineScope.() -> T): T {
        val job = scope.async { withTimeout(15_000) { block() } }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return job.getCompleted()
    }

    /** The key as MainActivity's dispatchKeyEvent hands it to the hub, on the main thread. */
    private suspend fun press(hub: AndroidGamepadOperations, action: Int, code: Int) = withContext(Dispatchers.Main) {
        val event = KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, 0, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD)
        // Robolectric's events don't look their device up by id.
        shadowOf(event).setDevice(InputDevice.getDevice(PAD))
        hub.key(event)
    }

    @Test
    fun buttonReachesTheGame() {
        val hub = AndroidGamepadOperations(context, sessions, scope)
        assertTrue(hub.connected.value)
        val pressed = main {
            sessions.open(GameDescriptor(GameId("c".repeat(64)), "Bar", "chip8", ResourceRef("bar.ch8")))
            sessions.state.first { (it as? SessionState.Active)?.frame?.pixels?.getOrNull(0) == true }
            // CHIP-8 key 0 is button bit 16; the module binds it to the gamepad's A.
            hub.call(owner, "input.configure", JSONArray().put(JSONObject().put("16", "KEY:${KeyEvent.KEYCODE_BUTTON_A}")))
            assertTrue(press(hub, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
            sessions.state.first { (it as? SessionState.Active)?.frame?.let { frame -> frame.beep && !frame.pixels[0] } == true }
        } as SessionState.Active
        assertEquals("chip8", pressed.game.systemId)
    }

    @Test
    fun remapExportAndImportProfile() {
        val hub = AndroidGamepadOperations(context, sessions, scope)
        val file = File(context.filesDir, "nelkano-mando.json")
        val document = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        shadowOf(context.contentResolver).registerOutputStreamSupplier(document) { file.outputStream() }
        shadowOf(context.contentResolver).registerInputStreamSupplier(document) { file.inputStream() }
        // MainActivity's create and open pickers: the user picks the same document both times.
        fun picker() = scope.async { hub.profileFiles.requests.first().also { hub.profileFiles.selected(it, document) } }

        main {
            hub.call(owner, "input.configure", JSONArray().put(JSONObject()))
            val capture = async { hub.call(owner, "input.capture", JSONArray().put(-1)) as JSONObject }
            while (!press(hub, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X)) delay(5)
            val token = capture.await().getString("token")
            assertEquals("KEY:${KeyEvent.KEYCODE_BUTTON_X}", token)
            hub.call(owner, "input.configure", JSONArray().put(JSONObject().put("0", token)))
        }
        val snapshot = main { hub.call(owner, "input.snapshot", JSONArray()) as JSONObject }
        assertEquals(PAD, snapshot.getJSONArray("devices").getJSONObject(0).getInt("id"))
        val profile = JSONObject().put("name", "Mando").put("bindings", snapshot.getJSONObject("bindings"))

        val creator = picker()
        val saved = main { hub.call(owner, "input.exportProfile", JSONArray().put(profile)) as JSONObject }
        assertTrue(saved.getBoolean("saved"))
        assertTrue(main { creator.await() }.export)
        assertEquals(profile.toString(), file.readText())

        val opener = picker()
        val loaded = main { hub.call(owner, "input.importProfile", JSONArray()) as JSONObject }
        assertFalse(main { opener.await() }.export)
        assertEquals("KEY:${KeyEvent.KEYCODE_BUTTON_X}", loaded.getJSONObject("state").getJSONObject("bindings").getString("0"))
    }

    private companion object {
        const val PAD = 7
    }
}

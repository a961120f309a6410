/*
 * Exercises the whole app under Robolectric. Every test launches MainActivity, imports a game file
 * by answering the document picker's result directly, opens the game from the library and watches
 * the session state that the application's SessionOwner publishes. Native cores, the RGSS bridge
 * and the web view are replaced by shadows, and the qualifiers fix the screen size. Waiting goes
 * through waitFor, which alternates Compose idling with moving the main looper's clock forward, so
 * a frame loop paced by delay() keeps running. The byte helpers at the end build small CHIP-8, NES
 * and ZIP inputs, and the Spanish texts are the visible labels the tests click.
 */
package com.pelririo.nelkano.application

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import com.pelririo.nelkano.adapters.cores.ShadowScriptlessWebView
import com.pelririo.nelkano.adapters.nativebridge.ShadowGbaNative
import com.pelririo.nelkano.adapters.nativebridge.ShadowNdsNative
import com.pelririo.nelkano.adapters.nativebridge.ShadowPs1Native
import com.pelririo.nelkano.domain.SharedConsoleFrameLink
import com.pelririo.nelkano.domain.SharedConsolePads
import com.pelririo.nelkano.domain.SharedConsoleStart
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.modular.MainActivity
import com.pelririo.nelkano.modular.NelkanoApplication
import com.pelririo.nelkano.platform.android.AndroidGameLibrary
import com.pelririo.nelkano.platform.android.AndroidGameResources
import com.pelririo.nelkano.platform.android.TestDocuments
import core.rpgmaker.backends.rgss.runtime.ShadowRgssCrubyNativeBridge
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Games picked in the library and played on the player screen, from the program's start. */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [ShadowGbaNative::class, ShadowNdsNative::class, ShadowPs1Native::class, ShadowScriptlessWebView::class, ShadowRgssCrubyNativeBridge::class],
    instrumentedPackages = ["com.pelririo.nelkano.adapters.nativebridge", "core.rpgmaker.backends.rgss.runtime"],
)
class PlayerUiJobsTest {
    /**
     * Starts MainActivity before each test; sessions and active below read through it.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Order 9 places this rule inside the compose rule, whose default order is -1, so it wraps
     * each test after the activity has started.
     */
    @get:Rule(order = 9) val usageNotice = com.pelririo.nelkano.modular.UsageNoticeAnswer(compose)
    /**
     * Looked up on every use, so it follows the application of the activity that is currently
     * running.
     */
    private val sessions get() = (compose.activity.application as NelkanoApplication).sessions()
    /**
     * Null whenever the state is not Active, so waits written as == true treat a missing session
     * as not yet met.
     */
    private val active get() = sessions.state.value as? SessionState.Active

    @Test
    fun chip8GameShowsItsFrameAndTakesTouchInput() {
        // The file name without its extension is the title that play() clicks in the library.
        play("Bar.ch8", barUntilKey())
        compose.onNodeWithTag("player-screen").assertExists()
        // The first four pixels are the bar the program draws before it waits for a key.
        awaitFrame { it.pixels.take(4) == listOf(true, true, true, true) }
        // The session measures the emulation speed once a second of play has passed.
        awaitFrame { it.emulationSpeedPercent != null }

        // down() without up() keeps the key held across the following frames until it is released
        // below.
        compose.onNodeWithTag("player-control:key-0").performTouchInput { down(center) }
        // Holding key 0 lets the program go on: it beeps and erases the bar, so pixel 0 goes dark.
        awaitFrame { it.beep && !it.pixels[0] }
        compose.onNodeWithTag("player-control:key-0").performTouchInput { up() }
    }

    @Test
    fun stateIsSavedAndRestoredFromThePlayerMenu() {
        play("Bar.ch8", barUntilKey())
        awaitFrame { it.pixels[0] }
        openSettings("Guardar partida")
        // Several nodes carry this text; the last of them is the one clicked to save.
        compose.onAllNodes(hasText("Guardar partida")).onLast().performClick()
        // A non-empty slot list on the Active state shows that the save was written.
        waitFor { active?.slots?.isNotEmpty() == true }

        compose.onNodeWithTag("player-control:key-0").performTouchInput { down(center) }
        // Erasing the bar gives a picture that differs from the saved one.
        awaitFrame { !it.pixels[0] }
        compose.onNodeWithTag("player-control:key-0").performTouchInput { up() }
        openSettings("Cargar partida")
        compose.onAllNodes(hasText("Cargar partida")).onLast().performClick()
        // The bar is back only if the saved state was loaded.
        awaitFrame { it.pixels[0] }
    }

    @Test
    fun captureButtonOfTheBasicsModuleAddsAnImageToTheGallery() {
        play("Bar.ch8", barUntilKey())
        awaitFrame { it.pixels[0] }
        // No state is saved first: Galería lists the captures of every library game.
        waitFor { compose.onAllNodes(hasTestTag("player-control:sys-capture")).fetchSemanticsNodes().isNotEmpty() }
        // click() inside performTouchInput sends a full touch down and up at the node's centre.
        compose.onNodeWithTag("player-control:sys-capture").performTouchInput { click() }
        // The game id is read before leaving, while the state is still Active.
        val game = active!!.game.id
        // Polled, because the capture may not be stored the moment the button is clicked.
        waitFor { runBlocking { AndroidGameResources(compose.activity).captures(game) }.isNotEmpty() }
        compose.onNodeWithText("Salir").performClick()
        // Leaving the player must end the Active state before navigation goes on.
        waitFor { sessions.state.value !is SessionState.Active }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNode(hasText("Galería") and isSelectable()).performClick()
        compose.onNodeWithText("Imágenes").performClick()
        // The capture shows in the gallery with a content description built from the game title.
        waitFor { compose.onAllNodes(hasContentDescription("Captura de Bar")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun automaticSavesSwitchedOnInThePlayerProduceASave() {
        play("Bar.ch8", barUntilKey())
        awaitFrame { it.pixels[0] }
        compose.onNodeWithText("Ajustes").performClick()
        // The setting row appears only once the panel has opened.
        waitFor { compose.onAllNodes(hasText("Guardado automático")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Guardado automático").performClick()
        // isOn() matches a switched-on toggle, which confirms that the option took effect.
        waitFor { compose.onAllNodes(isOn()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Cerrar").performClick()
        // The first automatic save comes a minute after they are switched on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // The automatic save shows up as a slot of the active session.
        waitFor { active?.slots?.isNotEmpty() == true }
    }

    @Test
    fun stoppingTheActivityPausesTheGameAndThePlayerResumesAndPausesIt() {
        play("Bar.ch8", barUntilKey())
        awaitFrame { it.pixels[0] }
        // CREATED is the stopped state, and the app answers it by pausing the game.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        waitFor { active?.paused == true }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // After the activity is resumed, the Reanudar button is used to continue the game.
        compose.onNodeWithText("Reanudar").performClick()
        waitFor { active?.paused == false }
        compose.onNodeWithTag("player-control:sys-pause").performClick()
        waitFor { active?.paused == true }
    }

    @Test
    fun nesBatterySaveIsKeptWhenTheGameClosesAndOpensAgain() {
        play("Counter.nes", nesBatteryCounter())
        // Any frame is enough, because the counter is bumped at reset.
        awaitFrame { true }
        // Kept so the battery can still be read by id after the session is gone.
        val game = active!!.game
        compose.onNodeWithText("Salir").performClick()
        waitFor { sessions.state.value !is SessionState.Active }
        val resources = AndroidGameResources(compose.activity)
        // After one run, the first battery byte is 1.
        assertEquals(1, runBlocking { resources.readBattery(game.id) }!![0].toInt())

        // Opening again must load the stored battery, so the next reset counts on from 1.
        openGame("Counter")
        awaitFrame { true }
        compose.onNodeWithText("Salir").performClick()
        waitFor { sessions.state.value !is SessionState.Active }
        // 2 proves that the battery from the first run was given back to the game.
        assertEquals(2, runBlocking { resources.readBattery(game.id) }!![0].toInt())
    }

    @Test
    fun dsBatterySaveIsKeptWhenTheGameClosesAndOpensAgain() {
        import("Pocket.nds", ByteArray(0x200))
        // The imported title appearing marks the game as listed.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Pocket")).fetchSemanticsNodes().isNotEmpty() }
        val resources = AndroidGameResources(compose.activity)
        // single() also asserts that the library holds exactly this one game.
        val game = runBlocking { AndroidGameLibrary(compose.activity, resources).games().single().id }
        // The save memory the game left the last time it was played.
        val save = ByteArray(0x2000) { (it * 3).toByte() }
        // Written before the game is opened, so the first session starts with it.
        runBlocking { resources.writeBattery(game, save) }
        // Two rounds show that the data survives being stored again after a session, not only the
        // first load.
        repeat(2) {
            openGame("Pocket")
            awaitFrame { true }
            compose.onNodeWithText("Salir").performClick()
            // Idle rather than just not Active, so the close has fully finished before the battery
            // is read.
            waitFor { sessions.state.value is SessionState.Idle }
            assertArrayEquals(save, runBlocking { resources.readBattery(game) })
        }
    }

    @Test
    fun gbaGameReachesTheEngineFrame() {
        // The same 192-byte patterned image the factory test uses.
        play("Race.gba", ByteArray(192) { (it * 7).toByte() })
        // The engine frame is recognised by its 240 by 160 size.
        val idle = awaitFrame { it.width == 240 && it.height == 160 }
        compose.onNodeWithTag("player-control:a").performTouchInput { down(center) }
        // Holding A must change the first ARGB value compared with the idle frame.
        awaitFrame { it.argb!![0] != idle.argb!![0] }
    }

    @Test
    fun rpgMakerXpProjectReachesTheRubyRuntimeFrame() {
        // Data/Scripts.rxdata: Marshal [[1, "Main", deflate("p 1")]].
        val code = java.io.ByteArrayOutputStream().also { out -> java.util.zip.DeflaterOutputStream(out).use { it.write("p 1".toByteArray()) } }.toByteArray()
        // code.size + 5 is the one-byte Marshal length of the deflated source, which holds while
        // that source is 122 bytes or shorter.
        val scripts = bytes(0x04, 0x08, 0x5B, 0x06, 0x5B, 0x08, 0x69, 0x06, 0x22, 0x09) + "Main".toByteArray() +
            bytes(0x22, code.size + 5) + code
        import("Tiny.zip", zip(
            "Tiny/Game.ini" to "[Game]\nLibrary=RGSS104E.dll\nScripts=Data\\Scripts.rxdata\nTitle=Tiny\n".toByteArray(),
            "Tiny/Data/Scripts.rxdata" to scripts,
        ))
        // Opened by the name Tiny, which is both the ZIP folder and the Title in Game.ini.
        openGame("Tiny")
        // The runtime frame is recognised by its 640 by 480 size.
        val idle = awaitFrame { it.width == 640 && it.height == 480 }
        compose.onNodeWithTag("player-screen").assertExists()
        compose.onNodeWithTag("player-control:a").performTouchInput { down(center) }
        awaitFrame { it.argb!![0] != idle.argb!![0] }
    }

    @Test
    fun backClosesTheGameKeyboardOfAnRpgMakerGame() {
        // The same one-section project as above, built inline.
        val code = java.io.ByteArrayOutputStream().also { out -> java.util.zip.DeflaterOutputStream(out).use { it.write("p 1".toByteArray()) } }.toByteArray()
        import("Tiny.zip", zip(
            "Tiny/Game.ini" to "[Game]\nLibrary=RGSS104E.dll\nScripts=Data\\Scripts.rxdata\nTitle=Tiny\n".toByteArray(),
            "Tiny/Data/Scripts.rxdata" to bytes(0x04, 0x08, 0x5B, 0x06, 0x5B, 0x08, 0x69, 0x06, 0x22, 0x09) + "Main".toByteArray() +
                bytes(0x22, code.size + 5) + code,
        ))
        openGame("Tiny")
        // Width alone confirms that the runtime frame is showing before the keyboard is opened.
        awaitFrame { it.width == 640 }
        // Looks the keyboard view up by tag on each call; null means it is not attached.
        val keyboard = { compose.activity.window.decorView.findViewWithTag<android.view.View>("nelkano-game-keyboard") }
        compose.onNodeWithTag("player-control:sys-keyboard").performClick()
        waitFor { keyboard() != null }
        // Back must close only the keyboard, and the player screen stays.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitFor { keyboard() == null }
        compose.onNodeWithTag("player-screen").assertExists()
    }

    @Test
    fun rpgMakerMvProjectOpensAsAWebPageSizedFromItsMetadata() {
        import("Tiny MV.zip", zip(
            "Tiny MV/index.html" to "<html><body><script src=\"js/main.js\"></script></body></html>".toByteArray(),
            "Tiny MV/js/rpg_core.js" to "var Utils={RPGMAKER_NAME:'MV'};".toByteArray(),
            "Tiny MV/js/plugins.js" to "var ${'$'}plugins = [];".toByteArray(),
            "Tiny MV/img/readme.txt" to ByteArray(0),
            "Tiny MV/audio/readme.txt" to ByteArray(0),
            "Tiny MV/data/System.json" to """{"gameTitle":"Tiny MV","versionId":7,"startMapId":1}""".toByteArray(),
            "Tiny MV/package.json" to """{"name":"tiny","main":"index.html","window":{"title":"Tiny MV","width":640,"height":360}}""".toByteArray(),
        ))
        openGame("Tiny MV")
        // The web page's frame is marked by a non-null surface.
        val frame = awaitFrame { it.surface != null }
        // 640 by 360 are the window width and height given in package.json.
        assertEquals(640 to 360, frame.width to frame.height)
    }

    /** Online play has no player control of its own: the match is driven as Ps1NetplayOperations drives it. */
    @Test
    fun ps1SynchronizedConsoleRunsBothPadsAndGivesTheGameBack() {
        import("Duel.zip", zip(
            "Duel.cue" to "FILE \"Duel.bin\" BINARY\n  TRACK 01 MODE2/2352\n    INDEX 01 00:00:00\n".toByteArray(),
            "Duel.bin" to ByteArray(2352 * 16),
        ))
        // A blank disc of 16 sectors of 2352 bytes, described by a one-track cue sheet.
        openGame("Duel")
        // Width 320 with ARGB data marks the picture kept as the idle reference.
        val idle = awaitFrame { it.width == 320 && it.argb?.isNotEmpty() == true }
        val reference = active!!.session
        // Preparing as host pauses the game and forbids unpausing it, as the next line checks.
        val offer = runBlocking { sessions.prepareSynchronizedConsole(reference, host = true) }
        assertTrue(active!!.paused && !active!!.pauseAllowed)
        runBlocking {
            // offer.card fills both card places of the start.
            sessions.mountSynchronizedConsole(reference, SharedConsoleStart(offer.state, offer.card, offer.card))
            // The other side holds nothing; this side's pad holds Cross (code 21) every frame.
            sessions.runSynchronizedConsole(reference, object : SharedConsoleFrameLink {
                override fun next(local: Set<Int>) = SharedConsolePads(setOf(21), emptySet())
            })
        }
        // The held pad changes the picture while shared play is on.
        awaitFrame { active!!.sharedConsolePlay && it.argb!![0] != idle.argb!![0] }

        // Ending with a message hands the game back to normal play.
        runBlocking { sessions.endSynchronizedConsole(reference, "Conexión perdida") }
        // The return to the idle picture shows that the pads no longer hold Cross.
        awaitFrame { it.argb!![0] == idle.argb!![0] }
        assertEquals("Conexión perdida", active!!.message)
        // Pausing is allowed again, the game runs, and shared play is off.
        assertTrue(active!!.pauseAllowed && !active!!.paused && !active!!.sharedConsolePlay)
    }

    private fun play(name: String, bytes: ByteArray) {
        import(name, bytes)
        // The title is the name before the last dot, so Bar.ch8 opens as Bar.
        openGame(name.substringBeforeLast('.'))
    }

    private fun import(name: String, bytes: ByteArray) {
        // Robolectric's first tap only enters touch mode: the selected tab takes it.
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        // The library tab holds the import button.
        compose.onNode(hasText("Biblioteca") and isSelectable()).performClick()
        // The button may show as text or only as an icon with a description; the first match is
        // clicked.
        compose.onAllNodes(hasText("Importar juegos") or hasContentDescription("Importar juegos"))[0].performClick()
        // The bytes are placed under a picked folder in the cache and turned into the document Uri
        // that the result returns.
        val document = TestDocuments.install(File(compose.activity.cacheDir, "picked"))(name, bytes)
        val shadow = shadowOf(compose.activity)
        // Answers the picker that the activity started with RESULT_OK and the document, as if the
        // user had chosen it.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(document))
    }

    private fun openGame(title: String) {
        // Waits up to 10 seconds for the imported title to be listed.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(title))[0].performClick()
        // Jugar appears once the game's entry has been opened.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Jugar")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Jugar").performClick()
        // Unavailable also ends the wait, so a game that fails to open shows up in later checks
        // and in the state reported by waitFor's error.
        waitFor { sessions.state.value.let { it is SessionState.Active || it is SessionState.Unavailable } }
    }

    private fun openSettings(entry: String) {
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText(entry).performClick()
    }

    private fun awaitFrame(accept: (VideoFrame) -> Boolean): VideoFrame {
        // Only a non-null frame is passed to accept.
        waitFor { active?.frame?.let(accept) == true }
        return active!!.frame!!
    }

    /**
     * Waits while moving Robolectric's main-looper clock: the session's frame loop runs on the
     * main dispatcher and paces itself with delay(), which a paused looper never reaches.
     */
    private fun waitFor(condition: () -> Boolean) {
        // Up to 1000 rounds of 16 ms of looper time, about 16 seconds of app time, before giving
        // up.
        repeat(1_000) {
            compose.waitForIdle()
            // Checked before the clock moves, so a condition that already holds returns at once.
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // A short real pause lets work on other threads catch up between clock steps.
            Thread.sleep(2)
        }
        val frame = active?.frame
        // The failure message shows the session state, any Unavailable reason and the last frame's
        // details.
        throw AssertionError("condition not met: ${sessions.state.value::class.simpleName} ${(sessions.state.value as? SessionState.Unavailable)?.reason.orEmpty()} paused=${active?.paused} " +
            "${frame?.width}x${frame?.height} pixels=${frame?.pixels?.take(4)} beep=${frame?.beep} speed=${frame?.emulationSpeedPercent}")
    }

    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        // putNextEntry closes the previous entry, and use() finishes the archive before the bytes
        // are read.
        ZipOutputStream(out).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) } }
        return out.toByteArray()
    }

    /** NROM with battery RAM: adds one to $6000 at reset, then loops. */
    private fun nesBatteryCounter(): ByteArray {
        // A 16-byte header, one 16 KiB program bank and one 8 KiB graphics bank.
        val image = ByteArray(16 + 0x4000 + 0x2000)
        bytes(0x4E, 0x45, 0x53, 0x1A, 0x01, 0x01, 0x02).copyInto(image)
        // Program code goes at the start of the program bank, right after the header.
        bytes(0xEE, 0x00, 0x60, 0x4C, 0x03, 0xC0).copyInto(image, 16)
        // The last six bytes of the program bank hold three two-byte vectors, and all three get
        // the same bytes.
        for (vector in 0x3FFA until 0x4000 step 2) bytes(0x00, 0xC0).copyInto(image, 16 + vector)
        return image
    }

    /** CHIP-8: draws a 4-pixel bar, waits for key 0, then beeps and erases the bar. */
    private fun barUntilKey() = bytes(
        0x62, 0x3C, 0xA2, 0x10, 0xD0, 0x11, 0xE1, 0x9E, 0x12, 0x06,
        0xF2, 0x18, 0xD0, 0x11, 0x12, 0x0E, 0xF0,
    )

    /**
     * toByte keeps the low 8 bits, so values such as 0xEE fit into signed bytes.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

}

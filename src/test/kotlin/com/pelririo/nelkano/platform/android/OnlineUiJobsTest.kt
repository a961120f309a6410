package com.pelririo.nelkano.platform.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelririo.nelkano.adapters.nativebridge.ShadowNdsNative
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.extensions.runtime.android.RuntimeService
import com.pelririo.nelkano.extensions.runtime.android.RuntimeSession
import com.pelririo.nelkano.extensions.runtime.android.ShadowIsolatedServiceContext
import com.pelririo.nelkano.extensions.runtime.android.ShadowPipeParcelFileDescriptor
import com.pelririo.nelkano.extensions.runtime.android.ShadowQuickJs
import com.pelririo.nelkano.extensions.runtime.android.TestModulePackages
import com.pelririo.nelkano.modular.AppGraph
import com.pelririo.nelkano.modular.MainActivity
import com.pelririo.nelkano.modular.NelkanoApplication
import com.pelririo.nelkano.platform.android.secondscreen.ShadowLocalNsdManager
import com.pelririo.nelkano.platform.android.streaming.HttpPollingStreamingSignalingClient
import com.pelririo.nelkano.platform.android.streaming.StreamingConfig
import com.pelririo.nelkano.platform.android.streaming.StreamingIceConfig
import com.pelririo.nelkano.platform.android.streaming.StreamingSessionState
import com.pelririo.nelkano.platform.android.streaming.WebRtcStreamingSession
import com.pelririo.nelkano.platform.android.webrtc.WebRtcShadows
import com.pelririo.nelkano.stubs.StreamingStandInServer
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.webrtc.VideoFrame
import org.webrtc.VideoTrack

/**
 * Online jobs from the program's start: a game is playing and an installed module's player
 * buttons call the platform features, as a user presses them; a friend's stream is watched from
 * the invitation this account receives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    instrumentedPackages = ["org.webrtc", "com.pelririo.nelkano.extensions.runtime.android.QuickJs", "com.pelririo.nelkano.adapters.nativebridge"],
    shadows = [
        ShadowQuickJs::class, ShadowIsolatedServiceContext::class, ShadowPipeParcelFileDescriptor::class, ShadowLocalNsdManager::class, ShadowNdsNative::class,
        WebRtcShadows.Factory::class, WebRtcShadows.FactoryBuilder::class, WebRtcShadows.Peer::class, WebRtcShadows.Channel::class,
        WebRtcShadows.VideoTrackSource::class, WebRtcShadows.Track::class, WebRtcShadows.Yuv::class,
    ],
)
class OnlineUiJobsTest {
    companion object {
        /** One stand-in for the whole class. */
        private val server = StreamingStandInServer()

        /**
         * Runs once after every test in the class, so all tests share the same server and its
         * recorded sessions, frames and audio.
         */
        @JvmStatic @AfterClass
        fun closeServer() = server.close()
    }

    /**
     * Order 0 makes this run before the compose rule creates the activity, so the app starts
     * already pointed at the server and already signed in.
     */
    @get:Rule(order = 0)
    val hosts = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<NelkanoApplication>()
            NelkanoAccountTransport.ORIGIN = server.origin
            System.setProperty("nelkano.stream.signaling", server.signalingEndpoint)
            // The session expires one hour (3,600,000 ms) after setup. `commit()` writes
            // synchronously, so the session is stored before the activity reads it.
            app.getSharedPreferences("nelkano_account", Context.MODE_PRIVATE).edit().putString(
                "session",
                JSONObject().put("uid", 7).put("access_token", server.account(7, "Ana")).put("refresh_token", "refresh-7")
                    .put("expires_at", System.currentTimeMillis() + 3_600_000).toString(),
            ).commit()
            // Granted up front so that audio capture for the stream does not stop at a permission
            // prompt.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 9) val usageNotice = com.pelririo.nelkano.modular.UsageNoticeAnswer(compose)

    private val app get() = compose.activity.application as NelkanoApplication

    /** Waits for [done] while the main looper (bindings, dialogs, the game) keeps turning. */
    private fun until(millis: Long, done: () -> Boolean) {
        // The session's frame loop paces itself with delay() on the main looper: its clock moves too.
        compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); done() }
    }

    /** Runs app work off the main thread while the compose rule keeps the main looper turning. */
    @Suppress("OPT_IN_USAGE")
    private fun <T> drive(block: suspend () -> T): T {
        // Runs on `Dispatchers.Default` so the main thread stays free to turn the looper inside
        // `until`.
        val work = GlobalScope.async(Dispatchers.Default) { block() }
        // Gives up after 30 s through `waitUntil`'s timeout. If the block failed, `getCompleted()`
        // rethrows its exception here.
        until(30_000) { work.isCompleted }
        return work.getCompleted()
    }

    /** Installs a module whose player buttons run [dispatch] (JS statements on `action`). */
    private fun installModule(id: String, capabilities: List<String>, buttons: List<String>, dispatch: String) {
        val packages = TestModulePackages()
        // Each label becomes its own id, label and actionId. For example, `listOf("Emitir")`
        // yields `{id:'Emitir', slot:'player-action', label:'Emitir', actionId:'Emitir'}`. The
        // buttons are contributed only when the context surface is 'emulation', so they appear
        // only during play.
        val items = buttons.joinToString(",") { "{id:'$it', slot:'player-action', label:'$it', actionId:'$it'}" }
        val script = """
            export function createModule(host) {
              return {
                async activate() { return null; },
                async onEvent(event) { return null; },
                contributions(context) { return context.surface === 'emulation' ? [$items] : []; },
                async dispatch(action, payload, context) { $dispatch return null; },
              };
            }
        """.trimIndent()
        // The package is written to the cache directory, so `importFromUri` reads it through an
        // ordinary file Uri.
        val file = File(app.cacheDir, "$id.nelkmod").apply { writeBytes(packages.build(packages.manifest(id, capabilities), mapOf("main.js" to script))) }
        val owner = app.extensions()
        drive { owner.importFromUri(Uri.fromFile(file)) }
        // Approval is a separate step that starts only after the import has completed.
        drive { owner.approve() }
    }

    /** A NES ROM whose reset handler loops forever. */
    private val nesRom = ByteArray(16 + 0x4000 + 0x2000).also { image ->
        byteArrayOf(0x4E, 0x45, 0x53, 0x1A, 0x01, 0x01).copyInto(image)
        byteArrayOf(0x4C, 0x00, 0xC0.toByte()).copyInto(image, 16)
        byteArrayOf(0x00, 0xC0.toByte(), 0x00, 0xC0.toByte(), 0x00, 0xC0.toByte()).copyInto(image, 16 + 0x3FFA)
    }

    /**
     * Null whenever the session state is anything other than `Active`.
     */
    private val active get() = app.sessions().state.value as? SessionState.Active

    /** Imports [rom] as "Barra.[extension]" from the library page, then plays it. */
    private fun playGame(extension: String = "nes", rom: ByteArray = nesRom) {
        // Selects the "Inicio" tab first, so the library is reached the same way from whatever
        // page the app opened on.
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        compose.onNode(hasText("Biblioteca") and isSelectable()).performClick()
        // The import control may carry its name as text or as a content description, so this
        // matches either and takes the first match.
        compose.onAllNodes(hasText("Importar juegos") or hasContentDescription("Importar juegos"))[0].performClick()
        val document = TestDocuments.install(File(app.cacheDir, "picked"))("Barra.$extension", rom)
        val shadow = shadowOf(compose.activity)
        // The click started an activity for a result. This answers that recorded request with the
        // installed document, standing in for the user's pick.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(document))
        until(10_000) { compose.onAllNodes(hasText("Barra")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Barra"))[0].performClick()
        compose.onNodeWithText("Jugar").performClick()
        // Play counts as started only once the active session has produced a frame.
        until(10_000) { active?.frame != null }
    }

    /** Presses a module's player button (icon-only: its label is the content description). */
    private fun press(label: String) {
        // Waits because the module's buttons appear only after the emulation surface asks the
        // module for its contributions.
        until(10_000) { compose.onAllNodes(hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription(label)).performClick()
    }

    /** The stored second-screen state (the application names no accessor for it). */
    private fun secondScreen(): JSONObject {
        // Reads the private `graph` field by reflection to reach the second-screen feature object.
        val graph = NelkanoApplication::class.java.getDeclaredField("graph").apply { isAccessible = true }.get(app) as AppGraph
        return drive { graph.secondScreen.call("nelkano.second-screen", "secondScreen.snapshot", JSONArray()) }
    }

    /** A private field of the app's objects (nothing hands out the second screen's received track). */
    private fun field(owner: Any, name: String): Any? = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** Waits for a frame on [track] and returns its top-left colour, back from its I420 planes (BT.601, studio range). */
    private fun received(track: VideoTrack, size: Pair<Int, Int>? = null, send: () -> Unit = {}): Int {
        val seen = AtomicInteger()
        // The sink may run off the test thread, so the colour is published through an
        // AtomicInteger.
        track.addSink { frame: VideoFrame ->
            val i420 = frame.buffer.toI420()!!
            // Fixed-point arithmetic scaled by 256. `channel` adds 128 before the shift to round
            // to the nearest value.
            val c = 298 * ((i420.dataY.get(0).toInt() and 0xFF) - 16)
            val d = (i420.dataU.get(0).toInt() and 0xFF) - 128
            val e = (i420.dataV.get(0).toInt() and 0xFF) - 128
            fun channel(value: Int) = ((value + 128) shr 8).coerceIn(0, 255)
            // When a size is given, frames of any other size are ignored.
            if (size == null || size == i420.width to i420.height) {
                // Alpha is forced to 0xFF, so even black (Y=16, U=V=128 gives 0xFF000000) is
                // non-zero. The zero check in `until` can therefore tell "no frame yet" apart from
                // a dark frame.
                seen.set((0xFF shl 24) or (channel(c + 409 * e) shl 16) or (channel(c - 100 * d - 208 * e) shl 8) or channel(c + 516 * d))
            }
            i420.release()
        }
        // `send` runs on every poll, so the sender keeps pushing frames until one arrives.
        until(20_000) { send(); seen.get() != 0 }
        return seen.get()
    }

    /** Whether two colours match within the rounding of a trip through I420. */
    private fun near(a: Int, b: Int) = (0..16 step 8).all { abs((a shr it and 0xFF) - (b shr it and 0xFF)) <= 2 }

    /**
     * Blocks the calling thread until the snapshot returns. It is used inside `until` polls, which
     * call it repeatedly.
     */
    private fun streaming() = runBlocking { app.streaming().call("test.stream", "streaming.snapshot", JSONArray()) as JSONObject }

    @Test
    fun streamAPlayingGameAndStopIt() {
        installModule(
            "test.stream", listOf("media.streaming"), listOf("Emitir", "Dejar de emitir"),
            "if (action === 'Emitir') await host.streaming.start({}); else await host.streaming.stop();",
        )
        playGame()
        press("Emitir")
        // The approval dialog asks before anything is sent.
        until(10_000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Pressing the positive button is the user's approval. Nothing reaches the relay before
        // this.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The game's pictures and sound are handed to the stream, and uploaded to the relay.
        until(20_000) {
            val stats = streaming().optJSONObject("stats")
            // Both sides are checked: the session counted video and audio, and the server actually
            // received both.
            stats != null && stats.getLong("videoFrames") > 0 && stats.getLong("audioBuffers") > 0 &&
                server.frames.isNotEmpty() && server.audio.isNotEmpty()
        }
        val live = streaming()
        val session = server.sessions.getValue(live.getString("sessionId"))
        // The PIN the app shows must be the one the server issued for that session id.
        assertEquals(session.pin, live.getString("pin"))
        assertTrue(live.getString("joinUri").contains(session.id))

        press("Dejar de emitir")
        until(10_000) { session.ended }
        // Checked only after the server has marked the session ended.
        assertEquals(false, streaming().getBoolean("active"))
    }

    @Test
    fun watchAFriendsStreamFromTheirInvitation() {
        // A friend (uid 8) streams from another device with the same stream code and invites this account.
        val token = server.account(8, "Bea")
        // Written from the session's state callback and read from polls on the test thread.
        var friendState: StreamingSessionState? = null
        val friend = WebRtcStreamingSession(app, StreamingConfig.defaultConfig(), StreamingIceConfig.fromBuildConfig()) { state, _, _, _ -> friendState = state }
        // Started on its own thread so that the test thread can keep turning the main looper
        // through `until` meanwhile.
        thread { friend.start(HttpPollingStreamingSignalingClient(server.signalingEndpoint, { token }, JSONObject().put("id", "bea"))) }
        // A descriptor exists once the friend's session has an id, which the invitation below must
        // carry.
        until(10_000) { friend.descriptor() != null }
        // The invitation goes from uid 8 to uid 7, the account stored by the `hosts` rule.
        server.invitation(8 to "Bea", JSONObject().put("operation", "invite").put("friendUid", 7)
            .put("sessionId", friend.descriptor().sessionId).put("gameTitle", "Barra").put("systemName", "NES"))

        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        until(10_000) { compose.onAllNodes(hasText("Bea te invita a ver su partida.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Aceptar").performClick()
        // The friend's state reaching CONNECTED confirms the peer connection from both ends,
        // beyond what this account's UI shows.
        until(20_000) { friendState == StreamingSessionState.CONNECTED }
        compose.onNodeWithText("Viendo a Bea").assertExists()
        assertEquals("En directo", app.spectator().presentation.value.message)
        // Bea's game shows one colour; its frames reach this account's player.
        val game = 0xFF2060A0.toInt()
        // The receiver and its video track exist only after the connection, so the track is polled
        // for before a sink is attached.
        until(10_000) { app.spectator().videoReceiver()?.video != null }
        val seen = received(app.spectator().videoReceiver()!!.video!!) {
            // Every pixel of the 320x240 frame has the same colour, so the top-left pixel read
            // back must match it.
            friend.submitVideoFrame(IntArray(320 * 240) { game }, 320, 240, System.nanoTime())
        }
        assertTrue("%08x".format(seen), near(game, seen))
        friend.stop("Fin")
    }

    @Test
    fun aStoppedStreamStartsAgain() {
        val token = server.account(8, "Bea")
        val signaling = HttpPollingStreamingSignalingClient(server.signalingEndpoint, { token }, JSONObject().put("id", "bea"))
        val stream = WebRtcStreamingSession(app, StreamingConfig.defaultConfig(), StreamingIceConfig.fromBuildConfig()) { _, _, _, _ -> }
        thread { stream.start(signaling) }
        // WAITING_RECEIVER marks a started stream that has no viewer yet.
        until(10_000) { stream.state() == StreamingSessionState.WAITING_RECEIVER }
        stream.stop("Fin")
        // The same signaling client is reused for the second start, so this also covers restarting
        // on a client that was already used once.
        thread { stream.start(signaling) }
        until(10_000) { stream.state() == StreamingSessionState.WAITING_RECEIVER }
        stream.stop("Fin")
    }

    @Test
    fun pairAndConnectASecondScreenThenSwapTheScreens() {
        // The script connects to the first discovered device. It then polls the snapshot up to 200
        // times for a pairing request before confirming it, and returns null if no request
        // appears, or otherwise after pairing.
        installModule(
            "nelkano.second-screen", listOf("media.second-screen"), listOf("Conectar", "Cambiar"),
            """
            if (action === 'Cambiar') { await host.secondScreen.swap(); return null; }
            await host.secondScreen.receiver(true);
            const found = await host.secondScreen.discover();
            await host.secondScreen.connect(found.devices[0].id);
            let state = await host.secondScreen.snapshot();
            for (let i = 0; i < 200 && !state.pairing; i++) state = await host.secondScreen.snapshot();
            await host.secondScreen.pair(true);
            """,
        )
        // A 0x200-byte zeroed image imported with the "nds" extension, for the emulator served by
        // `ShadowNdsNative`.
        playGame("nds", ByteArray(0x200))
        press("Conectar")
        var state = JSONObject()
        until(20_000) { secondScreen().also { state = it }.getString("state") == "CONNECTED" }
        // The paired device must now lead the remembered list.
        assertEquals(state.getJSONArray("devices").getJSONObject(0).getString("id"), state.getJSONArray("remembered").getJSONObject(0).getString("id"))
        // The top screen is sent away; this device shows the bottom one, fullscreen.
        until(10_000) { active?.presentation?.let { it.screenMode == 2 && it.fullscreen } == true }
        // The receiving screen gets the game's top screen, scaled by a whole factor to 1280x960.
        val bridge = field(field(field(app, "graph")!!, "secondScreen")!!, "bridge")!!
        // Reached through a chain of private fields by reflection. The track appears only once the
        // receiving side has connected.
        until(10_000) { field(bridge, "rtcReceiver")?.let { field(it, "remoteVideoTrack") } != null }
        val top = active!!.frame!!.screens[0].argb[0]
        // The size filter skips frames that are not 1280x960, so only the scaled top screen is
        // compared with the first pixel of screen 0.
        val seen = received(field(field(bridge, "rtcReceiver")!!, "remoteVideoTrack") as VideoTrack, 1280 to 960)
        assertTrue("%08x %08x".format(top, seen), near(top, seen))
        press("Cambiar")
        // After the swap, the presentation is expected to move from screen mode 2 to 1.
        until(10_000) { active?.presentation?.screenMode == 1 }
        val swapped = secondScreen()
        // The snapshot must report the bottom screen as sent while the connection stays up.
        assertEquals("BOTTOM" to "CONNECTED", swapped.getString("screen") to swapped.getString("state"))
    }
}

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
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.extensions.runtime.android.RuntimeService
import com.pelririo.nelkano.extensions.runtime.android.RuntimeSession
import com.pelririo.nelkano.extensions.runtime.android.ShadowIsolatedServiceContext
import com.pelririo.nelkano.extensions.runtime.android.ShadowPipeParcelFileDescriptor
import com.pelririo.nelkano.extensions.runtime.android.ShadowQuickJs
import com.pelririo.nelkano.extensions.runtime.android.TestModulePackages
import com.pelririo.nelkano.modular.MainActivity
import com.pelririo.nelkano.modular.NelkanoApplication
import com.pelririo.nelkano.platform.android.webrtc.WebRtcShadows
import com.pelririo.nelkano.stubs.StreamingStandInServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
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

/**
 * Online jobs from the program's start: a NES game is playing and an installed module's player
 * buttons call the platform features, as a user presses them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    instrumentedPackages = ["org.webrtc", "com.pelririo.nelkano.extensions.runtime.android.QuickJs"],
    shadows = [
        ShadowQuickJs::class, ShadowIsolatedServiceContext::class, ShadowPipeParcelFileDescriptor::class,
        WebRtcShadows.Factory::class, WebRtcShadows.FactoryBuilder::class, WebRtcShadows.Peer::class, WebRtcShadows.Channel::class,
    ],
)
class OnlineUiJobsTest {
    private val server = StreamingStandInServer()

    @get:Rule(order = 0)
    val hosts = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<NelkanoApplication>()
            NelkanoAccountTransport.ORIGIN = server.origin
            System.setProperty("nelkano.stream.signaling", server.signalingEndpoint)
            app.getSharedPreferences("nelkano_account", Context.MODE_PRIVATE).edit().putString(
                "session",
                JSONObject().put("uid", 7).put("access_token", server.account(7, "Ana")).put("refresh_token", "r")
                    .put("expires_at", System.currentTimeMillis() + 3_600_000).toString(),
            ).commit()
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, RuntimeService::class.java), RuntimeSession(app.assets).getEndpoint(),
            )
        }

        override fun after() = server.close()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as NelkanoApplication

    /** Waits for [done] while the main looper (bindings, dialogs, the game) keeps turning. */
    private fun until(millis: Long, done: () -> Boolean) {
        // The session's frame loop paces itself with delay() on the main looper: its clock moves too.
        compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); done() }
    }

    /** Runs app work off the main thread while the compose rule keeps the main looper turning. */
    @Suppress("OPT_IN_USAGE")
    private fun <T> drive(block: suspend () -> T): T {
        val work = GlobalScope.async(Dispatchers.Default) { block() }
        until(30_000) { work.isCompleted }
        return work.getCompleted()
    }

    /** Installs a module whose player buttons run [dispatch] (JS statements on `action`). */
    private fun installModule(id: String, capabilities: List<String>, buttons: List<String>, dispatch: String) {
        val packages = TestModulePackages()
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
        val file = File(app.cacheDir, "$id.nelkmod").apply { writeBytes(packages.build(packages.manifest(id, capabilities), mapOf("main.js" to script))) }
        val owner = app.extensions()
        drive { owner.importFromUri(Uri.fromFile(file)) }
        drive { owner.approve() }
    }

    /** Imports a NES ROM whose reset handler loops forever from the library page, then plays it. */
    private fun playGame() {
        val rom = ByteArray(16 + 0x4000 + 0x2000).also { image ->
            byteArrayOf(0x4E, 0x45, 0x53, 0x1A, 0x01, 0x01).copyInto(image)
            byteArrayOf(0x4C, 0x00, 0xC0.toByte()).copyInto(image, 16)
            byteArrayOf(0x00, 0xC0.toByte(), 0x00, 0xC0.toByte(), 0x00, 0xC0.toByte()).copyInto(image, 16 + 0x3FFA)
        }
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        compose.onNode(hasText("Biblioteca") and isSelectable()).performClick()
        compose.onAllNodes(hasText("Importar juegos") or hasContentDescription("Importar juegos"))[0].performClick()
        val document = TestDocuments.install(File(app.cacheDir, "picked"))("Barra.nes", rom)
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(document))
        until(10_000) { compose.onAllNodes(hasText("Barra")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Barra"))[0].performClick()
        compose.onNodeWithText("Jugar").performClick()
        until(10_000) { (app.sessions().state.value as? SessionState.Active)?.frame != null }
    }

    /** Presses a module's player button (icon-only: its label is the content description). */
    private fun press(label: String) {
        until(10_000) { compose.onAllNodes(hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription(label)).performClick()
    }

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
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The game's sound is handed to the stream. (Its pictures are submitted too, but under the
        // stand-in WebRTC the video source counts none: see the online report.)
        until(20_000) { streaming().let { it.has("sessionId") && (it.optJSONObject("stats")?.getLong("audioBuffers") ?: 0) > 0 } }
        val live = streaming()
        val session = server.sessions.getValue(live.getString("sessionId"))
        assertEquals(session.pin, live.getString("pin"))
        assertTrue(live.getString("joinUri").contains(session.id))

        press("Dejar de emitir")
        until(10_000) { session.ended }
        assertEquals(false, streaming().getBoolean("active"))
    }
}

package com.pelririo.nelkano.platform.android

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelririo.nelkano.adapters.nativebridge.ShadowGbaLocalLinkNative
import com.pelririo.nelkano.adapters.nativebridge.ShadowGbaNative
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.extensions.FriendCableRendezvous
import com.pelririo.nelkano.extensions.FriendLinkOperations
import com.pelririo.nelkano.extensions.runtime.android.RuntimeService
import com.pelririo.nelkano.extensions.runtime.android.RuntimeSession
import com.pelririo.nelkano.extensions.runtime.android.ShadowIsolatedServiceContext
import com.pelririo.nelkano.extensions.runtime.android.ShadowPipeParcelFileDescriptor
import com.pelririo.nelkano.extensions.runtime.android.ShadowQuickJs
import com.pelririo.nelkano.extensions.runtime.android.TestModulePackages
import com.pelririo.nelkano.modular.MainActivity
import com.pelririo.nelkano.modular.NelkanoApplication
import com.pelririo.nelkano.platform.android.webrtc.WebRtcShadows
import com.pelririo.nelkano.stubs.GameRelayStandInServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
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

/**
 * The cable link from the program's start: a GBA game plays, an installed module's player button
 * links it with a friend's copy, and the game's link cable carries data both ways. The friend is a
 * second account and session on this machine, driven through the program's own classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    instrumentedPackages = ["org.webrtc", "com.pelririo.nelkano.adapters.nativebridge", "com.pelririo.nelkano.extensions.runtime.android.QuickJs"],
    shadows = [
        ShadowGbaNative::class, ShadowGbaLocalLinkNative::class,
        ShadowQuickJs::class, ShadowIsolatedServiceContext::class, ShadowPipeParcelFileDescriptor::class,
        WebRtcShadows.Factory::class, WebRtcShadows.FactoryBuilder::class, WebRtcShadows.Peer::class, WebRtcShadows.Channel::class,
    ],
)
class CableLinkUiJobTest {
    private val relay = GameRelayStandInServer()
    private val packages = TestModulePackages()

    @get:Rule(order = 0)
    val hosts = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<NelkanoApplication>()
            NelkanoAccountTransport.ORIGIN = relay.origin
            signIn(app, 7)
        }

        override fun after() = relay.close()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 9) val usageNotice = com.pelririo.nelkano.modular.UsageNoticeAnswer(compose)

    private val app by lazy { ApplicationProvider.getApplicationContext<NelkanoApplication>() }

    private fun signIn(context: Context, uid: Int) = context.getSharedPreferences("nelkano_account", Context.MODE_PRIVATE).edit()
        .putString("session", JSONObject().put("uid", uid).put("access_token", relay.account(uid)).put("refresh_token", "refresh-$uid")
            .put("expires_at", System.currentTimeMillis() + 3_600_000).toString()).commit()

    /** Waits for [done] while the main looper (bindings, the games' frame loops) keeps turning. */
    private fun until(millis: Long, done: () -> Boolean) =
        compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); done() }

    @Suppress("OPT_IN_USAGE")
    private fun <T> drive(block: suspend () -> T): T {
        val work = GlobalScope.async(Dispatchers.Default) { block() }
        until(30_000) { work.isCompleted }
        return work.getCompleted()
    }

    private fun ref(session: SessionReference) = JSONObject().put("id", session.id).put("generation", session.generation)

    @Test
    fun twoPeersOpenACableLinkAndPassDataBothWays() {
        // A module whose player button links the playing game, as guest, with friend 8.
        val script = """
            export function createModule(host) {
              return {
                async activate() { return null; },
                async onEvent(event) { return null; },
                contributions(context) { return context.surface === 'emulation' ? [{id:'Cable', slot:'player-action', label:'Cable', actionId:'Cable'}] : []; },
                async dispatch(action, payload, context) { await host.localLink.connect(context.session, {friendUid: 8, players: 2, role: 'guest'}); return null; },
              };
            }
        """.trimIndent()
        val capabilities = listOf("emulation.read", "emulation.handoff", "network.multiplayer")
        val module = File(app.cacheDir, "cable.nelkmod").apply { writeBytes(packages.build(packages.manifest("test.cable", capabilities), mapOf("main.js" to script))) }
        drive { app.extensions().importFromUri(Uri.fromFile(module)) }
        drive { app.extensions().approve() }

        // A GBA game imported from the library page and played.
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        compose.onNode(hasText("Biblioteca") and isSelectable()).performClick()
        compose.onAllNodes(hasText("Importar juegos") or hasContentDescription("Importar juegos"))[0].performClick()
        val document = TestDocuments.install(File(app.cacheDir, "picked"))("Race.gba", ByteArray(192) { (it * 7).toByte() })
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(document))
        until(10_000) { compose.onAllNodes(hasText("Race")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Race"))[0].performClick()
        compose.onNodeWithText("Jugar").performClick()
        until(10_000) { (app.sessions().state.value as? SessionState.Active)?.frame != null }
        val mine = (app.sessions().state.value as SessionState.Active)

        // The friend (account 8) plays the same game in its own session and links as host.
        val friendContext = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String?, mode: Int) = super.getSharedPreferences("$name-friend", mode)
        }
        signIn(friendContext, 8)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val account = AndroidAccountGateway(friendContext)
        val friendSessions = SessionOwner(app.engines(), AndroidGameResources(friendContext), scope)
        val rendezvous = FriendCableRendezvous(scope, AndroidCableDataPeerFactory(app), account::multiplayerIce, account::call)
        val friend = FriendLinkOperations(friendSessions, scope, rendezvous) { AndroidGameResources(app).digest(it.content) }
        try {
            drive { friendSessions.open(mine.game) }
            val theirs = (friendSessions.state.value as SessionState.Active).session

            until(10_000) { compose.onAllNodes(hasContentDescription("Cable")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasContentDescription("Cable")).performClick()
            drive {
                friend.call("friend", "localLink.connect", JSONArray().put(ref(theirs))
                    .put(JSONObject().put("friendUid", 7).put("players", 2).put("role", "host"))) { true }
            }

            // Both sides poll the link until each game's cable has read the other's data.
            val owner = "test.cable@${packages.author}"
            val args = Json.parseToJsonElement(JSONArray().put(ref(mine.session)).toString()).jsonArray
            var statuses = listOf<JSONObject>()
            @Suppress("OPT_IN_USAGE")
            val linked = GlobalScope.async(Dispatchers.Default) {
                while (statuses.any { it.optString("phase") != "playing" } || statuses.isEmpty()) {
                    delay(250)
                    statuses = listOf(
                        JSONObject(app.extensions().platformFeatures.callAuthorized(owner, "localLink.status", args) { true }.toString()),
                        friend.call("friend", "localLink.status", JSONArray().put(ref(theirs))) { true },
                    )
                    check(statuses.none { it.optString("phase") in setOf("idle", "error") }) { statuses.toString() }
                }
            }
            until(60_000) { linked.isCompleted }
            linked.getCompleted()
            statuses.forEach { assertEquals("Cable link conectado con tu amigo.", it.getString("message")) }
            assertEquals("guest", statuses[0].getString("role"))
            assertTrue((app.sessions().state.value as SessionState.Active).localLinkPlay)
            assertTrue((friendSessions.state.value as SessionState.Active).localLinkPlay)
        } finally {
            scope.cancel()
        }
    }
}

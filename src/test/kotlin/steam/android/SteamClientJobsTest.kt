package steam.android

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelririo.nelkano.extensions.MemoryModuleSecretStore
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import steam.model.SteamClientPrompt
import steam.model.SteamDownloadPhase
import steam.model.SteamLibraryGame
import steam.model.SteamLibraryState

/** The Steam jobs against the stand-in client library, whose "server" is the description written here. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SteamClientJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val secrets = MemoryModuleSecretStore()
    private val signIn = AndroidSteamSignIn(app)
    private val library = AndroidSteamLibrary(app, signIn, secrets::clear)
    private val client = AndroidSteamClient(library, secrets)
    private val downloads = AndroidSteamDownloads(app, library, client)
    private val depot = File(app.cacheDir, "depot")
    private val big = Random(7).nextBytes(3 * 1024 * 1024 + 5)

    @Before
    fun describeServer() {
        File(depot, "data").mkdirs()
        File(depot, "game.bin").writeBytes(big)
        File(depot, "data/readme.txt").writeText("hello")
        val account = JSONObject().put("name", "alice").put("password", "secret").put("steamId", STEAM_ID)
            .put("guard", "email").put("code", "K7Q2P").put("email", "alice@example.invalid").put("packages", JSONArray(listOf(100)))
        val description = JSONObject()
            .put("accounts", JSONArray().put(account))
            .put("packages", JSONObject().put("100", JSONObject().put("appids", JSONArray(listOf(440, 441)))))
            .put("apps", JSONObject()
                .put("440", JSONObject().put("type", "game").put("name", "Test Game")
                    .put("depots", JSONObject().put("4401", JSONObject().put("manifest", 9).put("path", depot.path))))
                .put("441", JSONObject().put("type", "tool").put("name", "Test Tool")))
            .put("latencyMs", 150)
        val file = File(app.cacheDir, "steam.json").apply { writeText(description.toString()) }
        System.setProperty("nelkano.steam.description", file.path)
    }

    @After
    fun forgetServer() {
        System.clearProperty("nelkano.steam.description")
    }

    @Test
    fun signInWithCodeListsOwnedGamesDownloadsWithPauseAndSignsOut() {
        client.signIn("alice", "secret")
        await { client.state.value.prompt == SteamClientPrompt.EMAIL_CODE }
        client.submitCode("WRONG1")
        await { client.state.value.prompt == SteamClientPrompt.EMAIL_CODE && client.state.value.rejectedCode }
        client.submitCode("k7q2p")
        await { client.state.value.prompt == SteamClientPrompt.CLOSED }
        assertTrue(client.state.value.connected && client.state.value.showLibrary)
        assertEquals(STEAM_ID, signIn.state.value.steamId)

        library.load()
        await { library.state.value is SteamLibraryState.Ready }
        assertEquals(listOf(SteamLibraryGame(440, "Test Game")), (library.state.value as SteamLibraryState.Ready).games)

        assertTrue(downloads.start(STEAM_ID, 440))
        await { status().let { it.phase == SteamDownloadPhase.DOWNLOADING && it.bytes > 0 } }
        downloads.pause()
        await { status().phase == SteamDownloadPhase.PAUSED }
        assertTrue(downloads.start(STEAM_ID, 440))
        await { status().phase == SteamDownloadPhase.INSTALLED }
        val files = File(app.noBackupFilesDir, "steam-games/$STEAM_ID/440/files")
        assertArrayEquals(big, File(files, "game.bin").readBytes())
        assertEquals("hello", File(files, "data/readme.txt").readText())

        downloads.pause()
        client.disconnect()
        library.disconnect()
        assertNull(signIn.state.value.steamId)
        assertFalse(client.state.value.connected)
        assertNull(secrets.read("steam-client-session-v1"))
    }

    @Test
    fun wrongPasswordFailsWithoutSigningIn() {
        client.signIn("alice", "not-it")
        await { client.state.value.prompt == SteamClientPrompt.FAILED }
        assertFalse(client.state.value.connected)
        assertNull(signIn.state.value.steamId)
    }

    private fun status() = runBlocking { downloads.status(STEAM_ID, 440) }

    /** Turns the main looper until the condition holds. */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private companion object {
        const val STEAM_ID = "76561197960287930"
    }
}

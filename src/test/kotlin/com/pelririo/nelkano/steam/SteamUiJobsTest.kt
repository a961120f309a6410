package com.pelririo.nelkano.steam

import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelririo.nelkano.application.LibraryState
import com.pelririo.nelkano.modular.MainActivity
import com.pelririo.nelkano.platform.android.AndroidModuleSecretStore
import com.pelririo.nelkano.sdk.EmptyExtensionUi
import com.pelririo.nelkano.ui.screens.library.LibraryScreen
import com.pelririo.nelkano.ui.screens.settings.SettingsScreen
import com.pelririo.nelkano.ui.theme.NelkanoTheme
import java.io.File
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Steam from the app. This build offers no Steam from its start (BuildConfig.STEAM_UI_ENABLED is
 * false, a constant), so the jobs run on MainActivity's own Steam pieces (steamUi(): the settings
 * row, the library's Steam view and the client dialog), shown in its window, against the stand-in
 * client library whose "server" is the description written here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SteamUiJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 9) val usageNotice = com.pelririo.nelkano.modular.UsageNoticeAnswer(compose)
    private val big = Random(7).nextBytes(5 * 1024 * 1024 + 5)

    @Before
    fun describeServer() {
        TestAndroidKeyStore.install()
        val depot = File(compose.activity.cacheDir, "depot").apply { File(this, "data").mkdirs() }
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
            .put("latencyMs", 300)
        val file = File(compose.activity.cacheDir, "steam.json").apply { writeText(description.toString()) }
        System.setProperty("nelkano.steam.description", file.path)
    }

    @After
    fun forgetServer() {
        System.clearProperty("nelkano.steam.description")
    }

    private fun click(label: String) = compose.onAllNodes(hasText(label)).onFirst().performScrollTo().performClick()

    private fun type(field: String, text: String) = compose.onNode(hasSetTextAction() and hasText(field)).performTextInput(text)

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(20_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitFor(text: String) = waitFor(hasText(text, substring = true))

    /** The settings page and the library page with the Steam pieces MainActivity builds for them. */
    private fun showSteam() {
        // The first tap only puts Robolectric's window in touch mode (see MainActivityTest).
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        compose.activity.setContent {
            NelkanoTheme {
                val steam = compose.activity.steamUi()
                steam.dialog()
                Column {
                    Box(Modifier.weight(1f)) { SettingsScreen(steamSettings = steam.settings) }
                    Box(Modifier.weight(1f)) { LibraryScreen(LibraryState(), {}, {}, EmptyExtensionUi, {}, steam = steam.library) }
                }
            }
        }
    }

    private fun signIn(password: String) {
        click("Steam")
        click("Iniciar sesión")
        type("Steam account name", "alice")
        type("Password", password)
        click("Sign in")
    }

    @Test
    fun startOffersNoSteam() {
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        for (page in listOf("Ajustes", "Biblioteca")) {
            compose.onNode(hasText(page) and isSelectable()).performClick()
            compose.waitForIdle()
            assertTrue(compose.onAllNodes(hasText("Steam")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun signInWithCodeListsOwnedGamesDownloadsWithPauseAndSignsOut() {
        showSteam()
        signIn("secret")
        waitFor("Enter the code Steam sent by email.")
        assertTrue(compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        type("Code", "WRONG1")
        click("Confirm")
        waitFor(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        type("Code", "k7q2p")
        click("Confirm")
        waitFor("Test Game")
        assertTrue(compose.onAllNodes(hasText("Test Tool")).fetchSemanticsNodes().isEmpty())

        click("Test Game")
        click("Descargar")
        waitFor(" MB")
        click("Pausar")
        waitFor("Descarga pausada.")
        click("Reanudar")
        waitFor("Instalado en este móvil.")
        val files = File(compose.activity.noBackupFilesDir, "steam-games/$STEAM_ID/440/files")
        assertArrayEquals(big, File(files, "game.bin").readBytes())
        assertEquals("hello", File(files, "data/readme.txt").readText())
        click("Cerrar")

        click("Steam")
        click("Desconectar")
        waitFor("Inicia sesión en Ajustes → Steam para cargar tus juegos.")
        waitFor("Iniciar sesión en Steam")
        assertNull(AndroidModuleSecretStore(compose.activity).read("steam-client-session-v1"))
    }

    @Test
    fun wrongPasswordIsRefusedWithItsMessage() {
        showSteam()
        signIn("not-it")
        waitFor("Steam could not sign in or load your games. Try again.")
        click("Close")
        waitFor("Iniciar sesión en Steam")
    }

    private companion object {
        const val STEAM_ID = "76561197960287930"
    }
}

/*
 * A Robolectric UI test in which a runtime module with the "resources.patch" permission adds a
 * "Parchear" action to a game's page and patches a library game with an IPS file. The module is
 * built by TestModulePackages from the script below, and its JavaScript runs under the QuickJs,
 * isolated-service and pipe shadows. The test imports the ROM, installs and approves the module,
 * and taps the module's action. It then answers the patch picker and checks that a new library
 * entry holds the patched bytes. drive() and settle() interleave main-looper time with the module
 * runtime's own threads, because either side can be waiting on the other.
 */
package com.pelririo.nelkano.platform.android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelririo.nelkano.extensions.runtime.android.RuntimeService
import com.pelririo.nelkano.extensions.runtime.android.RuntimeSession
import com.pelririo.nelkano.extensions.runtime.android.ShadowIsolatedServiceContext
import com.pelririo.nelkano.extensions.runtime.android.ShadowPipeParcelFileDescriptor
import com.pelririo.nelkano.extensions.runtime.android.ShadowQuickJs
import com.pelririo.nelkano.extensions.runtime.android.TestModulePackages
import com.pelririo.nelkano.modular.MainActivity
import com.pelririo.nelkano.modular.NelkanoApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import org.robolectric.annotation.Config

/** An IPS patch applied to a library game from its page, through the button of a module that may patch. */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [ShadowQuickJs::class, ShadowIsolatedServiceContext::class, ShadowPipeParcelFileDescriptor::class],
    instrumentedPackages = ["com.pelririo.nelkano.extensions.runtime.android.QuickJs"],
)
class RomPatchUiJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Order 9 places this rule inside the compose rule, so it acts only once MainActivity has
     * launched.
     */
    @get:Rule(order = 9) val usageNotice = com.pelririo.nelkano.modular.UsageNoticeAnswer(compose)
    /**
     * Lazy, since cacheDir needs the activity that the rule launches. It returns the picker Uri
     * for a name and its bytes.
     */
    private val pick by lazy { TestDocuments.install(File(compose.activity.cacheDir, "picked")) }
    private val packages = TestModulePackages()

    /** The module's button on a game's page picks a patch and applies it to that game. */
    private val script = """
        export function createModule(host) {
          return {
            async activate() { return null; },
            async onEvent(event) { return null; },
            contributions(context) {
              return context.surface === 'system' ? [{id: 'patch', slot: 'system-action', label: 'Parchear', actionId: 'patch'}] : [];
            },
            async dispatch(action, payload, context) {
              let picked = await host.patches.pick();
              if (typeof picked === 'string') picked = JSON.parse(picked);
              const patched = await host.patches.apply({gameId: context.gameId, selectionId: picked.selectionId});
              return {kind: 'panel', id: 'patch', title: 'Parche', text: 'Parcheado'};
            },
          };
        }
    """.trimIndent()

    /** Runs app work off the main thread while the compose rule keeps the main looper turning. */
    @Suppress("OPT_IN_USAGE")
    private fun <T> drive(block: suspend () -> T): T {
        // Dispatchers.Default keeps the suspending work off the main thread, which the loop below
        // keeps advancing.
        val work = GlobalScope.async(Dispatchers.Default) { block() }
        // Each poll moves the looper clock 100 ms, for at most 30 s of real time. The block's
        // completion ends the wait.
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); work.isCompleted }
        return work.getCompleted()
    }

    /** Lets the main looper and the module's runtime work in turn until [done]. */
    private fun settle(done: () -> Boolean) {
        // Up to 60 rounds, each sleeping 500 ms so the module runtime's threads can work. The
        // final check fails the test if `done` never became true.
        repeat(60) { if (done()) return; compose.waitForIdle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(500) }
        check(done())
    }

    /**
     * The unmerged tree also finds text inside merged nodes, such as a panel's body.
     */
    private fun await(text: String) = settle { compose.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) {
        val node = compose.onAllNodes(hasText(text) or hasContentDescription(text)).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }
    private fun tab(title: String) = compose.onNode(hasText(title) and isSelectable())

    /** Answers the document picker the last click opened with [file]. */
    private fun answer(file: android.net.Uri) {
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        // Drains every pending request and answers the newest one. If no picker is pending, last()
        // throws.
        val request = generateSequence { shadow.nextStartedActivityForResult }.last()
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
    }

    @Test
    fun appliesAnIpsPatchAsANewGame() {
        // The ROM is 0x6010 bytes long, so the patch's record at 0x6010 lands just past its end.
        val rom = ByteArray(0x6010) { (it * 7).toByte() }
        tab("Inicio").performClick()
        tab("Biblioteca").performClick()
        compose.onAllNodes(hasText("Importar juegos")).onFirst().performClick()
        answer(pick("Quest.nes", rom))
        await("Quest")
        // The module that may patch ROMs (installing it is the modules' own job, tested there).
        val module = File(compose.activity.cacheDir, "patcher.nelkmod")
            .apply { writeBytes(packages.build(packages.manifest("test.patcher", listOf("resources.patch")), mapOf("main.js" to script))) }
        val owner = (compose.activity.application as NelkanoApplication).extensions()
        // importFromUri suspends until the import reaches the permission review shown next.
        drive { owner.importFromUri(android.net.Uri.fromFile(module)) }
        // The review the module's permissions ask for, approved as the user does.
        await("Permisos que concedes")
        compose.onAllNodes(hasText("Instalar"), useUnmergedTree = true).onFirst().performClick()
        // The module's contribution only appears once it is installed and active.
        settle { owner.state.value.any { it.descriptor.id.value == "test.patcher" && it.active } }
        tab("Biblioteca").performClick()
        click("Quest")
        await("Parchear")
        click("Parchear")
        // IPS: "PATCH", a record writing AB CD at 0x10, and a record growing the ROM by two bytes.
        val ips = "PATCH".toByteArray() + byteArrayOf(0, 0, 0x10, 0, 2, 0xAB.toByte(), 0xCD.toByte()) +
            byteArrayOf(0, 0x60, 0x10, 0, 2, 1, 2) + "EOF".toByteArray()
        // The module's dispatch calls host.patches.pick(), which opens the document picker that is
        // answered next.
        settle { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        answer(pick("Fix.ips", ips))
        await("Parcheado")
        // The patched copy joins the library beside the original.
        click("Cerrar")
        // Back from the game's page to the library list, where the count is shown.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        await("2 juegos")
        await("Quest (Fix)")
        val patched = runBlocking { AndroidGameLibrary(compose.activity).games() }.single { it.title == "Quest (Fix)" }
        // The first record overwrites bytes 0x10 and 0x11. The second starts at 0x6010, the old
        // length, so it appends 1 and 2, giving 0x6012 bytes in all.
        val expected = rom.copyOf().also { it[0x10] = 0xAB.toByte(); it[0x11] = 0xCD.toByte() } + byteArrayOf(1, 2)
        // The patched entry's content value is a file path, read here directly and compared byte
        // for byte.
        assertArrayEquals(expected, File(patched.content.value).readBytes())
    }
}

/*
 * Drives the app under Robolectric and Compose tests the way a user handles modules. It opens the
 * modules page from settings, installs packages through the file picker or a local catalogue
 * server, presses module home buttons and reads their panels. The helpers build on each other:
 * install runs openModules, pick and approve. homeButton wraps a JavaScript body as a module whose
 * home button shows what the body returns. importGame and playGame put a CHIP-8 game in the
 * library and start it. Module task timers read the device clock while the session paces itself on
 * the main looper's clock, so tests move one or both with sleeps, idleFor and waitFor.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.app.Activity
import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.AUTO_SAVE_SLOT
import com.pelririo.nelkano.extensions.EssentialModules
import com.pelririo.nelkano.extensions.ModuleCatalogServer
import com.pelririo.nelkano.extensions.ModuleNetworkPolicy
import com.pelririo.nelkano.modular.MainActivity
import com.pelririo.nelkano.modular.NelkanoApplication
import com.pelririo.nelkano.platform.android.TestDocuments
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** The module jobs as a user runs them, from the app's start: Ajustes > Módulos, the picker, the catalogue, the pages. */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [ShadowQuickJs::class, ShadowIsolatedServiceContext::class, ShadowPipeParcelFileDescriptor::class],
    // The task store and its wakeup read the device clock, so a test can let time pass.
    instrumentedPackages = [
        "com.pelririo.nelkano.extensions.runtime.android.QuickJs",
        "com.pelririo.nelkano.extensions.ExtensionTasks",
        "com.pelririo.nelkano.extensions.runtime.android.AndroidTaskWakeup",
    ],
)
class ModuleUiJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * With order 9 this rule sits inside the compose rule, which keeps the default order, so it
     * acts after the activity has been launched.
     */
    @get:Rule(order = 9) val usageNotice = com.pelririo.nelkano.modular.UsageNoticeAnswer(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Builds package bytes and manifests. Its author also forms the id@author owner keys checked
     * in stored files.
     */
    private val packages = TestModulePackages()
    private val capabilities = listOf("storage.private.cas")
    /**
     * The panel counts clicks and appends ' tick' once the task scheduled on activation, due 300
     * ms later, has delivered its event. The first click after that shows 'clicked 1 tick'.
     */
    private val script = """
        export function createModule(host) {
          let clicks = 0;
          let ticked = '';
          return {
            async activate() { await host.tasks.schedule({id: 'tick', delayMs: 300}); return null; },
            onEvent(event) { if (event.id === 'tick') ticked = ' tick'; },
            contributions(context) {
              return context.surface === 'home' ? [{id: 'hello', slot: 'home-section', label: 'Hello', actionId: 'open'}] : [];
            },
            async dispatch(action, payload, context) {
              clicks += 1;
              return {kind: 'panel', id: 'hello', title: 'Hello', text: 'clicked ' + clicks + ticked};
            },
          };
        }
    """.trimIndent()

    private fun text(value: String) = compose.onNodeWithText(value)
    /** A dialog's window opens over the page, so its node comes last. */
    private fun inDialog(value: String) = compose.onAllNodes(hasText(value)).onLast()
    /**
     * Waits up to 30 seconds for a node whose whole text equals value, and fails the test on
     * timeout.
     */
    private fun await(value: String) = compose.waitUntil(30_000) { compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }

    /** A catalogue version row: "version · size". */
    private fun release(version: String) = hasText("$version · ", substring = true)

    private fun openModules() {
        compose.onNode(hasText("Inicio") and isSelectable()).performClick() // enters touch mode
        compose.onNode(hasText("Ajustes") and isSelectable()).performClick()
        await("Editor de controles") // the modules' entries come in above Módulos
        // The entry can lie below the visible part of the settings list, so it is scrolled into
        // view before the click.
        text("Funciones instaladas en la aplicación").performScrollTo().performClick()
    }

    /** Installs a package file through the module picker; returns after the picker answered. */
    private fun pick(bytes: ByteArray) {
        text("Instalar").performClick()
        // A nanoTime name keeps each pick's file apart when a test installs more than once.
        val file = File(app.cacheDir, "module-${System.nanoTime()}.nelkmod").apply { writeBytes(bytes) }
        val shadow = shadowOf(compose.activity)
        // The Instalar click started an activity for a result. That request is answered as the
        // document picker would answer it, with the file's Uri.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun approve() {
        // The review dialog's Instalar: the page has one too.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Instalar")).fetchSemanticsNodes().size > 1 }
        inDialog("Instalar").performClick()
        // Back to one Instalar means the review dialog has closed.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Instalar")).fetchSemanticsNodes().size == 1 }
    }

    private val sessions get() = (compose.activity.application as NelkanoApplication).sessions()
    /**
     * Null whenever the session is in any state other than Active.
     */
    private val active get() = sessions.state.value as? SessionState.Active

    /** CHIP-8: lights the first pixels of the screen, then loops. */
    private val bar = byteArrayOf(0xA2.toByte(), 0x06, 0xD0.toByte(), 0x11, 0x12, 0x04, 0xF0.toByte())

    /** Imports a game file through the library's picker. */
    private fun importGame(name: String, bytes: ByteArray) {
        compose.onNode(hasText("Inicio") and isSelectable()).performClick() // enters touch mode
        compose.onNode(hasText("Biblioteca") and isSelectable()).performClick()
        // The import control may appear as labelled text or as an icon with that content
        // description, and the first match is clicked.
        compose.onAllNodes(hasText("Importar juegos") or hasContentDescription("Importar juegos"))[0].performClick()
        val document = TestDocuments.install(File(app.cacheDir, "picked"))(name, bytes)
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(document))
        // The library lists the title without its extension, so Bar.ch8 appears as Bar.
        await(name.substringBeforeLast('.'))
    }

    /** Installs a module from a file and goes back to the settings page. */
    private fun install(id: String, capabilities: List<String>, script: String) {
        openModules()
        pick(packages.build(packages.manifest(id, capabilities), mapOf("main.js" to script)))
        approve()
        // Essential modules offer no Desactivar, so its appearance marks the new module as
        // installed and enabled.
        await("Desactivar")
        compose.onNodeWithContentDescription("Volver a ajustes").performClick()
    }

    /** A module whose home button answers with a panel showing what [body] returns. */
    private fun homeButton(body: String) = """
        export function createModule(host) {
          return {
            async activate() { return null; },
            contributions(context) {
              return context.surface === 'home' ? [{id: 'run', slot: 'home-section', label: 'Probar', actionId: 'run'}] : [];
            },
            async dispatch() { return {kind: 'panel', id: 'run', title: 'Probar', text: await (async () => { $body })()}; },
          };
        }
    """.trimIndent()

    private fun pressHomeButton() {
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        await("Probar")
        // The module's section can lie below the first screen of the home page, hence the scroll.
        text("Probar").performScrollTo().performClick()
    }

    private fun playGame(title: String) {
        compose.onNode(hasText("Biblioteca") and isSelectable()).performClick()
        await(title)
        compose.onAllNodes(hasText(title))[0].performClick()
        await("Jugar")
        text("Jugar").performClick()
        // The game counts as running once the active session has produced a frame.
        waitFor { active?.frame != null }
    }

    /** Waits while moving the main looper's clock, on which the session's frame loop paces itself. */
    private fun waitFor(condition: () -> Boolean) {
        // Up to 1,000 rounds of 16 ms of looper time, 16 seconds in all, each with a short real
        // sleep for work on other threads. The failure message carries the last session state.
        repeat(1_000) {
            compose.waitForIdle()
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
        }
        throw AssertionError("condition not met: ${sessions.state.value}")
    }

    @Test
    fun moduleListsTheLibraryAndTheSaves() {
        importGame("Bar.ch8", bar)
        // homeButton places this body inside an async arrow function, so it can await and must end
        // by returning the panel's text.
        install("test.lists", listOf("library.read", "saves.read"), homeButton(
            "const games = await host.library.all({limit: 2}); const saves = await host.saves.list({limit: 2});" +
                "return games.map(g => g.title).join(',') + ' ' + saves.length + ' saves';",
        ))
        pressHomeButton()
        // Titles are joined with commas, and there are no saves yet because the game was only
        // imported, not played.
        await("Bar 0 saves")
    }

    @Test
    fun moduleReadsBackTheTextItStored() {
        install("test.notes", capabilities, homeButton(
            "await host.storage.compareAndSwap('note', 0, 'Ana, Bea'); const stored = await host.storage.read('note');" +
                "return typeof stored.value + ': ' + stored.value;",
        ))
        pressHomeButton()
        // The read must return the stored text as a string, comma included.
        await("string: Ana, Bea")
    }

    @Test
    fun moduleResourcePackReplacesTheGamesFileWhenItOpens() {
        importGame("Blank.ch8", byteArrayOf(0x12, 0x00)) // loops without drawing
        install("test.packs", listOf("resources.packs", "library.read"), homeButton("""
            const [game] = await host.library.list();
            let refused = '';
            try { await host.resourcePacks.create({id: 'Bad Id', gameId: game.id, label: 'Bad'}); } catch (e) { refused = e.message; }
            await host.resourcePacks.create({id: 'bar', gameId: game.id, label: 'Bar'});
            const file = await host.resourcePacks.beginFile({packId: 'bar', path: game.id + '.ch8', size: ${bar.size}, sha256: '${sha256(bar)}'});
            await host.resourcePacks.write({id: file.id, offset: 0, dataBase64: '${java.util.Base64.getEncoder().encodeToString(bar)}'});
            const pack = await host.resourcePacks.commitFile({id: file.id});
            await host.resourcePacks.enable({packId: 'bar', expectedRevision: pack.revision, enabled: true});
            return refused + ' enabled';
        """))
        pressHomeButton()
        // The create with 'Bad Id' throws, and its message, pack-invalid-id, leads the text. The
        // second create, the file and the enable all succeed.
        await("pack-invalid-id enabled")
        // The panel opens as a dialog, which must be closed before the library can be reached.
        inDialog("Cerrar").performClick()
        playGame("Blank")
        // Blank draws nothing, so a lit first pixel shows that the pack's file, the bar program,
        // ran in its place.
        waitFor { active?.frame?.pixels?.getOrNull(0) == true }
    }

    @Test
    fun moduleUploadsAPackArchiveInThreeChunks() {
        // 99,804 bytes that begin with the zip local header signature and are zeros after it.
        val archive = ByteArray(2 * 49_152 + 1_500).also { byteArrayOf(0x50, 0x4B, 3, 4).copyInto(it) }
        // In base64, 65,536 characters carry 49,152 bytes and 2,000 carry 1,500, so the three
        // chunks add up to the archive's size. The first chunk's opening characters are replaced
        // so that its bytes begin like the archive.
        install("test.upload", listOf("resources.packs"), homeButton("""
            const zeros = 'A'.repeat(65536), chunks = ['UEsDBA' + zeros.slice(6), zeros, 'A'.repeat(2000)];
            const id = await call('resourcePacks.beginUpload', ['up', 'up.zip', ${archive.size}, '${sha256(archive)}']);
            for (let i = 0; i < 3; i++) await call('resourcePacks.appendUpload', [id, i, chunks[i]]);
            const pack = await call('resourcePacks.commitUpload', [id, 'g', 's']);
            return 'committed ' + pack.packId + ', listed ' + (await host.resourcePacks.list()).length;
        """))
        pressHomeButton()
        await("committed up, listed 1")
        assertTrue(File(app.filesDir, "resource-packs/.uploads").walk().none { it.isFile }) // chunks and archive are gone
    }

    @Test
    fun moduleTurnsOnAutomaticSavesOfThePlayingGame() {
        importGame("Bar.ch8", bar)
        install("test.autosave", listOf("saves.autosave"), """
            export function createModule(host) { return { async activate() { await host.saves.setAutoSave(true); return null; } }; }
        """.trimIndent())
        playGame("Bar")
        // The automatic save comes one minute into the game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // The session lists the automatic slot among its saves once that save has been written.
        waitFor { active?.slots?.contains(AUTO_SAVE_SLOT) == true }
    }

    @Test
    fun moduleFromAFileIsReviewedInstalledRunsItsHomeButtonThenIsDisabledAndRemoved() {
        openModules()
        // The bundled modules were installed at the start, as essential: none offers Desactivar.
        EssentialModules.ids.forEach { await(it) }
        assertTrue(compose.onAllNodes(hasText("Desactivar")).fetchSemanticsNodes().isEmpty())
        // runtime.tasks lets the script schedule its tick task on activation.
        pick(packages.build(packages.manifest("test.hello", listOf("storage.private.cas", "runtime.tasks")), mapOf("main.js" to script)))
        approve()
        await("test.hello")
        await("Desactivar")

        compose.onNodeWithContentDescription("Volver a ajustes").performClick()
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        await("Hello")
        // The task's timer runs on the device's time, the runtime ticker that delivers its event on the main looper's.
        Thread.sleep(400)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        text("Hello").performScrollTo().performClick()
        await("clicked 1 tick") // its task, due 300 ms after it started, has fired
        inDialog("Cerrar").performClick()

        openModules()
        // Disabling turns the button into Activar. Uninstalling asks again in a dialog, after
        // which the module's row disappears.
        text("Desactivar").performClick()
        await("Activar")
        text("Desinstalar").performClick()
        inDialog("Desinstalar").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("test.hello")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun packageWithBadSignatureIsRefusedWithItsMessage() {
        openModules()
        // The tampered package is refused, and the page shows the content-mismatch code.
        pick(packages.build(packages.manifest("test.hello", capabilities), mapOf("main.js" to script), tamper = true))
        await("content-mismatch")
        assertEquals(1, compose.onAllNodes(hasText("Instalar")).fetchSemanticsNodes().size) // no review
    }

    @Test
    fun moduleIsInstalledFromTheCatalogueThenItsUpdateIsNoticedAndInstalled() = ModuleCatalogServer().use { server ->
        ModuleNetworkPolicy.useDevOrigin(server.origin)
        // The module network code now points at the local server. Two versions are published, so
        // installing 1.0.0 leaves an update to be noticed.
        for (version in listOf("1.0.0", "1.1.0")) {
            val manifest = packages.manifest("test.catalog", capabilities).put("name", "Catalog sample").put("version", version)
            server.publish(manifest, packages.author, packages.build(manifest, mapOf("main.js" to script)), "Tester")
        }
        openModules()
        compose.onNode(hasText("Explorar") and isSelectable()).performClick()
        await("Catalog sample")
        text("Catalog sample").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(release("1.0.0")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(release("1.0.0")).performClick()
        text("Instalar").performClick()
        approve()

        // The update notice appears once 1.0.0 is installed while 1.1.0 is in the catalogue. Its
        // button leads back to the catalogue's entry.
        await("Actualizaciones de módulos")
        inDialog("Ver actualizaciones").performClick()
        // The catalogue still shows the module's versions.
        compose.onNode(release("1.1.0")).performClick()
        text("Instalar").performClick()
        approve()
        compose.onNode(hasText("Instalados") and isSelectable()).performClick()
        await("1.1.0")
        text("test.catalog").assertExists()
        // The use block's last value is the function's result. Unit keeps the test method's return
        // type void, which JUnit requires.
        Unit
    }

    @Test
    fun catalogueIsSearchedByTextAndFilteredBySystem() = ModuleCatalogServer().use { server ->
        ModuleNetworkPolicy.useDevOrigin(server.origin)
        for ((id, name) in listOf("test.catalog" to "Catalog sample", "test.other" to "Other sample")) {
            // One module is tagged gb and the other nes, so each filter leaves just one.
            val manifest = packages.manifest(id, capabilities).put("name", name).put("systems", org.json.JSONArray().put(if (id == "test.catalog") "gb" else "nes"))
            server.publish(manifest, packages.author, packages.build(manifest, mapOf("main.js" to script)), "Tester")
        }
        openModules()
        compose.onNode(hasText("Explorar") and isSelectable()).performClick()
        await("Other sample")
        // The search field is the page's only text input.
        compose.onNode(hasSetTextAction()).performTextInput("catalog")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Other sample")).fetchSemanticsNodes().isEmpty() }
        await("Catalog sample")

        compose.onNode(hasSetTextAction()).performTextClearance()
        // The system picker opens as a dialog. Choosing NES hides the module tagged gb.
        text("Todos los sistemas").performClick()
        inDialog("Nintendo Entertainment System").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Catalog sample")).fetchSemanticsNodes().isEmpty() }
        await("Other sample")
    }

    @Test
    fun moduleAsksForAModuleAndTheModulesPageShowsItOrSearchesTheCatalogueForIt() = ModuleCatalogServer().use { server ->
        ModuleNetworkPolicy.useDevOrigin(server.origin)
        for ((id, name) in listOf("test.catalog" to "Catalog sample", "test.other" to "Other sample")) {
            val manifest = packages.manifest(id, capabilities).put("name", name)
            server.publish(manifest, packages.author, packages.build(manifest, mapOf("main.js" to script)), "Tester")
        }
        // Each home button asks for the module its action names.
        val asker = """
            export function createModule(host) {
              return {
                async activate() { return null; },
                contributions(context) {
                  return context.surface === 'home' ? [{id: 'find', slot: 'home-section', label: 'Buscar', actionId: 'test.catalog'},
                    {id: 'own', slot: 'home-section', label: 'Ver', actionId: 'test.asker'}] : [];
                },
                async dispatch(action) { await host.commands.modules.install(action); return null; },
              };
            }
        """.trimIndent()
        // Each button's actionId is a module id that dispatch passes to
        // host.commands.modules.install. That call needs the application.commands capability added
        // below.
        openModules()
        pick(packages.build(packages.manifest("test.asker", capabilities + "application.commands"), mapOf("main.js" to asker)))
        approve()
        await("Desactivar")
        compose.onNodeWithContentDescription("Volver a ajustes").performClick()
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        await("Buscar")
        text("Buscar").performScrollTo().performClick()
        await("Catalog sample")
        // test.catalog is not installed, so the request opens the catalogue narrowed to it,
        // without Other sample.
        assertTrue(compose.onAllNodes(hasText("Other sample")).fetchSemanticsNodes().isEmpty())

        compose.onNodeWithContentDescription("Volver a módulos instalados").performClick()
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        text("Ver").performScrollTo().performClick()
        // test.asker is installed, so the request opens the installed modules narrowed to it, and
        // nelkano.basics is not listed.
        await("test.asker")
        assertTrue(compose.onAllNodes(hasText("nelkano.basics")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun moduleBackgroundTaskRunsThroughTheJobTheAppScheduled() {
        val tasks = """
            export function createModule(host) {
              return {
                async activate() { await host.tasks.schedule({id: 'sync', delayMs: 60000, background: true}); return null; },
                async onBackground(event) { await host.tasks.update(event.id, {state: 'complete', result: 'synced'}); },
              };
            }
        """.trimIndent()
        openModules()
        // runtime.tasks.background lets the task be scheduled with background: true.
        pick(packages.build(packages.manifest("test.tasks", listOf("runtime.tasks", "runtime.tasks.background")), mapOf("main.js" to tasks)))
        approve()
        await("Desactivar")
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        // Exactly one pending job must belong to the task job service.
        val job = scheduler.allPendingJobs.single { it.service.className == ExtensionTaskJobService::class.java.name }
        assertTrue(job.minLatencyMillis in 59_000L..60_000L) // armed for the task's time, a minute on

        // The app goes away; a minute later the system runs the job.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // 61 seconds moves the device clock past the task's due time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        val service = Robolectric.buildService(ExtensionTaskJobService::class.java).create().get()
        // onStartJob returning true means the work goes on after it returns, so the loop below
        // waits for the job to finish.
        assertTrue(service.onStartJob(JobParameters(null, null, job.id, job.extras, job.transientExtras, null, 0, false, false, false, null, null, null)))
        val deadline = System.currentTimeMillis() + 30_000
        // Idles the main looper until the job finishes, for at most 30 seconds of real time.
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(shadowOf(service).isJobFinished)
        // The task record is stored under the owner key id@author, holding its state and result.
        val record = JSONObject(File(app.filesDir, "extensions/background-tasks.json").readText())
            .getJSONObject("owners").getJSONArray("test.tasks@${packages.author}").getJSONObject(0)
        assertEquals("complete", record.getString("state"))
        assertEquals("synced", record.getString("result"))
        assertTrue(scheduler.allPendingJobs.none { it.id == job.id }) // nothing left to run
    }

    /**
     * Lowercase hex SHA-256 of the given bytes.
     */
    private fun sha256(bytes: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** A game transfer archive (nelkano-transfer/1) holding one Game Boy ROM. */
    private fun gameArchive(rom: ByteArray): ByteArray {
        val sha = sha256(rom)
        // The content fingerprint is the SHA-256 of a text built from the system id, the file
        // names, the ROM size and the ROM hash. The game id is the SHA-256 of the title.
        val fingerprint = sha256("gb\nTetris.gb\nTetris.gb\u0000${rom.size}\u0000$sha\n".toByteArray())
        val manifest = JSONObject().put("formatVersion", 1).put("kind", "game").put("gameId", sha256("Tetris".toByteArray()))
            .put("title", "Tetris").put("systemId", "gb").put("entryPoint", "Tetris.gb").put("contentFingerprint", fingerprint)
            .put("files", org.json.JSONArray().put(JSONObject().put("path", "Tetris.gb").put("size", rom.size).put("sha256", sha)))
        // use closes the zip before toByteArray, so the returned bytes include its end records.
        // manifest.json comes before files/Tetris.gb.
        return java.io.ByteArrayOutputStream().also { bytes ->
            java.util.zip.ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(java.util.zip.ZipEntry("manifest.json")); zip.write(manifest.toString().toByteArray())
                zip.putNextEntry(java.util.zip.ZipEntry("files/Tetris.gb")); zip.write(rom)
            }
        }.toByteArray()
    }

    @Test
    fun moduleButtonImportsAndExportsAGameAndTheModulesProfile() {
        // 4,096 bytes following the pattern (i * 7) as a byte, so the ROM is not constant.
        val archive = gameArchive(ByteArray(4096) { (it * 7).toByte() })
        val script = """
            export function createModule(host) {
              return {
                async activate() { await host.profile.register({keys: ['theme']}); return null; },
                contributions(context) {
                  return context.surface === 'home' ? [{id: 'copy', slot: 'home-section', label: 'Copiar', actionId: 'copy'}] : [];
                },
                async dispatch() {
                  const incoming = await host.transfers.beginImport({kind: 'game', size: ${archive.size}, sha256: '${sha256(archive)}'});
                  await host.transfers.write({id: incoming.id, offset: 0, dataBase64: '${java.util.Base64.getEncoder().encodeToString(archive)}'});
                  const imported = await host.transfers.commit({id: incoming.id});
                  const game = await host.transfers.exportGame({gameId: imported.gameId});
                  const head = await host.transfers.read({id: game.id, offset: 0, length: 2});
                  await host.transfers.close({id: game.id});
                  await host.storage.compareAndSwap('theme', 0, 'dark');
                  const profile = await host.profile.export();
                  const data = await host.profile.read({id: profile.id, offset: 0, length: profile.size});
                  await host.profile.release({id: profile.id});
                  return {kind: 'panel', id: 'copy', title: 'Copia', text: game.title + ' ' + imported.importedGame + ' ' + head.dataBase64 + ' ' + data.dataBase64};
                },
              };
            }
        """.trimIndent()
        openModules()
        pick(packages.build(packages.manifest("test.copy", listOf("storage.private.cas", "library.transfer", "profile.provide", "profile.backup")), mapOf("main.js" to script)))
        approve()
        await("Desactivar")
        compose.onNodeWithContentDescription("Volver a ajustes").performClick()
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        await("Copiar")
        text("Copiar").performScrollTo().performClick()
        // The game came in through the module and went out again as a zip ("PK"); the profile
        // holds the module's stored setting.
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); compose.onAllNodes(hasText("Tetris true UEs= ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The panel's full text is read back. Its last space-separated word is the exported
        // profile in base64.
        val shown = compose.onNode(hasText("Tetris true UEs= ", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")
        val profile = JSONObject(String(Base64.decode(shown.substringAfterLast(' '), Base64.DEFAULT)))
        // Module settings sit in the profile under modules, keyed by id@author.
        assertEquals("dark", profile.getJSONObject("modules").getJSONObject("test.copy@${packages.author}").getString("theme"))
        inDialog("Cerrar").performClick()
        // The dialog must be gone before the library tab is clicked. The Tetris game imported
        // through the module then appears there.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Cerrar")).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasText("Biblioteca") and isSelectable()).performClick()
        await("Tetris")
    }
}

/*
 * Drives the app through Robolectric as a user would: a module package built from the inline
 * script is installed, and the tests then check the home buttons, the page and the chat panel that
 * the module supplies. Before each test, installModule goes from the start screen into Ajustes. It
 * hands the package file back as the result of the picker that Instalar starts, confirms the
 * install and returns to Inicio, so every test begins on the home screen with the module active.
 * The script keeps its press count and chat lines in closure state, so later labels and messages
 * reflect earlier dispatches.
 */
package com.pelririo.nelkano.ui.components

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelririo.nelkano.extensions.runtime.android.RuntimeService
import com.pelririo.nelkano.extensions.runtime.android.RuntimeSession
import com.pelririo.nelkano.extensions.runtime.android.ShadowIsolatedServiceContext
import com.pelririo.nelkano.extensions.runtime.android.ShadowPipeParcelFileDescriptor
import com.pelririo.nelkano.extensions.runtime.android.ShadowQuickJs
import com.pelririo.nelkano.extensions.runtime.android.TestModulePackages
import com.pelririo.nelkano.modular.MainActivity
import com.pelririo.nelkano.platform.android.TestDocuments
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A module's own page, chat panel and control editor, as a user reaches them from the app's start through the module's home buttons. */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [ShadowQuickJs::class, ShadowIsolatedServiceContext::class, ShadowPipeParcelFileDescriptor::class],
    instrumentedPackages = ["com.pelririo.nelkano.extensions.runtime.android.QuickJs"],
)
/**
 * Robolectric applies the listed shadows and the instrumented QuickJs package to every test in
 * this class. The qualifiers fix the window at 411 by 891 dp, so scrolling and on-screen checks
 * see the same layout on every run.
 */
class ModuleUiPagesJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Order 9 places this rule inside the compose rule, which keeps the default order. It
     * therefore wraps each test only after the activity has launched, and it is given that same
     * compose rule.
     */
    @get:Rule(order = 9) val usageNotice = com.pelririo.nelkano.modular.UsageNoticeAnswer(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val packages = TestModulePackages()
    /**
     * presses and lines live in the closure made by createModule, so they last across dispatch
     * calls. open-page and press re-render the notes page, and press first adds one to the count.
     * send appends a user line and an echo reply. Every other action, open-chat and new included,
     * falls through and returns the chat panel with the lines unchanged. The module contributes
     * three home buttons and two player buttons, and nothing on any other surface.
     */
    private val script = """
        export function createModule(host) {
          let presses = 0;
          const lines = [];
          const page = () => host.ui.page({id: 'notes', title: 'Notas', content: {id: 'root', kind: 'column', children: [
            {id: 'count', kind: 'text', text: 'pressed ' + presses},
            {id: 'press', kind: 'button', label: 'Pulsar', actionId: 'press'}]}});
          const chat = () => ({kind: 'panel', layout: 'chat', id: 'chat', title: 'Asistente', rows: [],
            chat: {state: 'ready', status: 'Listo', draftRevision: lines.length, messages: lines, field: 'line', sendAction: 'send', newAction: 'new'},
            fields: [{id: 'line', kind: 'text'}],
            actions: [{actionId: 'send', label: 'Enviar', submitFields: true}, {actionId: 'new', label: 'Nueva', submitFields: false}]});
          return {
            async activate() { return null; },
            contributions(context) {
              if (context.surface === 'emulation') return [{id: 'page', slot: 'player-action', label: 'Notas', actionId: 'open-page'},
                {id: 'chat', slot: 'player-action', label: 'Chat', actionId: 'open-chat'}];
              return context.surface === 'home' ? [
                {id: 'page', slot: 'home-section', label: 'Abrir notas', actionId: 'open-page'},
                {id: 'count', slot: 'home-section', label: 'Pulsado ' + presses, actionId: 'open-page'},
                {id: 'chat', slot: 'home-section', label: 'Abrir chat', actionId: 'open-chat'}] : [];
            },
            async dispatch(action, payload, context) {
              if (action === 'open-page') { await page(); await host.ui.open('notes'); return null; }
              if (action === 'press') { presses += 1; await page(); return null; }
              if (action === 'send') {
                lines.push({id: 'u' + lines.length, role: 'user', text: payload.line});
                lines.push({id: 'a' + lines.length, role: 'assistant', text: 'eco: ' + payload.line});
              }
              return chat();
            },
          };
        }
    """.trimIndent()

    @Before
    fun installModule() {
        compose.onNode(hasText("Inicio") and isSelectable()).performClick() // enters touch mode
        compose.onNode(hasText("Ajustes") and isSelectable()).performClick()
        await("Editor de controles") // the modules' entries come in above Módulos
        // The entry is scrolled into view first, because performClick needs the node inside the
        // window.
        text("Funciones instaladas en la aplicación").performScrollTo().performClick()
        text("Instalar").performClick()
        // The package bytes come from a manifest made from test.pages and storage.private.cas,
        // plus a single main.js holding the script.
        val file = File(app.cacheDir, "pages.nelkmod").apply {
            writeBytes(packages.build(packages.manifest("test.pages", listOf("storage.private.cas")), mapOf("main.js" to script)))
        }
        val shadow = shadowOf(compose.activity)
        // The Instalar tap started an activity for result, which Robolectric never runs. The test
        // answers that exact intent with RESULT_OK and the package file's Uri, as a picker would.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // A second Instalar node appears next to the screen's own once the package has been read.
        // The last one in the semantics tree is the one that gets tapped.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Instalar")).fetchSemanticsNodes().size > 1 }
        compose.onAllNodes(hasText("Instalar")).onLast().performClick()
        // Waiting for Desactivar makes sure the install has finished before the test leaves
        // settings.
        await("Desactivar")
        compose.onNodeWithContentDescription("Volver a ajustes").performClick()
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
    }

    private fun text(value: String) = compose.onNodeWithText(value)
    /**
     * Polls for up to 30 seconds. hasText matches the whole text by default, so waiting for
     * pressed 1 is not satisfied by a longer string such as pressed 10.
     */
    private fun await(value: String) = compose.waitUntil(30_000) { compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun modulePageOpensRunsItsButtonAndClosesWithVolver() {
        // The home contributions reach the screen asynchronously after start, so the button is
        // awaited before it is scrolled to.
        await("Abrir notas")
        text("Abrir notas").performScrollTo().performClick()
        await("Notas")
        text("pressed 0").assertExists()
        // Pulsar dispatches press: the module sets presses to 1 and renders the page again, so the
        // count text changes from pressed 0 to pressed 1.
        text("Pulsar").performClick()
        await("pressed 1")
        text("Volver").performClick()
        // The page is taken as closed once no node reads exactly Notas. Abrir notas does not
        // count, because the match is on the whole text.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Notas")).fetchSemanticsNodes().isEmpty() }
        // The page's action also refreshes the module's home button.
        await("Pulsado 1")
    }

    @Test
    fun modulePageAndPanelShowOverThePlayingGame() {
        compose.onNode(hasText("Biblioteca") and isSelectable()).performClick()
        // The import control may be a labelled button or an icon with that description, so either
        // match is accepted and the first one is tapped.
        compose.onAllNodes(hasText("Importar juegos") or hasContentDescription("Importar juegos"))[0].performClick()
        // CHIP-8: a jump to itself.
        val document = TestDocuments.install(File(app.cacheDir, "picked"))("Loop.ch8", byteArrayOf(0x12, 0x00))
        val shadow = shadowOf(compose.activity)
        // Same picker answer as in installModule, this time carrying the document's Uri.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(document))
        await("Loop")
        compose.onAllNodes(hasText("Loop"))[0].performClick()
        text("Jugar").performClick()
        // During emulation the player-action contributions show up as icons described by their
        // labels, Notas and Chat.
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("Notas")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Notas").performClick()
        await("pressed 0")
        text("Volver").performClick()
        // After Volver the game is back. Its Chat action dispatches open-chat, which falls through
        // to the panel titled Asistente.
        compose.onNodeWithContentDescription("Chat").performClick()
        await("Asistente")
    }

    @Test
    fun moduleChatTakesALineAndShowsTheAnswer() {
        await("Abrir chat")
        text("Abrir chat").performScrollTo().performClick()
        await("Asistente")
        // The panel's only editable node is the line field, so the input goes there.
        compose.onNode(hasSetTextAction()).performTextInput("hola")
        // Enviar submits fields, so the payload carries line hola. The module pushes u0 with hola
        // and a1 with eco: hola, then returns the panel with both lines.
        text("Enviar").performClick()
        await("eco: hola")
        text("hola").assertExists()
        text("Cerrar").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Asistente")).fetchSemanticsNodes().isEmpty() }
    }
}

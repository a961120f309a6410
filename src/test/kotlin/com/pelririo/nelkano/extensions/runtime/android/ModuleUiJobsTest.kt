package com.pelririo.nelkano.extensions.runtime.android

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.pelririo.nelkano.extensions.ModuleCatalogServer
import com.pelririo.nelkano.extensions.ModuleNetworkPolicy
import com.pelririo.nelkano.modular.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The module jobs as a user runs them, from the app's start: Ajustes > Módulos, the picker, the catalogue, the pages. */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [ShadowQuickJs::class, ShadowIsolatedServiceContext::class, ShadowPipeParcelFileDescriptor::class],
    instrumentedPackages = ["com.pelririo.nelkano.extensions.runtime.android.QuickJs"],
)
class ModuleUiJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val packages = TestModulePackages()
    private val capabilities = listOf("storage.private.cas")
    private val script = """
        export function createModule(host) {
          let clicks = 0;
          return {
            async activate() { return null; },
            contributions(context) {
              return context.surface === 'home' ? [{id: 'hello', slot: 'home-section', label: 'Hello', actionId: 'open'}] : [];
            },
            async dispatch(action, payload, context) {
              clicks += 1;
              return {kind: 'panel', id: 'hello', title: 'Hello', text: 'clicked ' + clicks};
            },
          };
        }
    """.trimIndent()

    @Before
    fun bindRuntimeService() {
        // The isolated runtime process: binding RuntimeService yields a session's endpoint.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RuntimeService::class.java), RuntimeSession(app.assets).getEndpoint())
    }

    private fun text(value: String) = compose.onNodeWithText(value)
    /** A dialog's window opens over the page, so its node comes last. */
    private fun inDialog(value: String) = compose.onAllNodes(hasText(value)).onLast()
    private fun await(value: String) = compose.waitUntil(30_000) { compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }

    /** A catalogue version row: "version · size". */
    private fun release(version: String) = hasText("$version · ", substring = true)

    private fun openModules() {
        compose.onNode(hasText("Inicio") and isSelectable()).performClick() // enters touch mode
        compose.onNode(hasText("Ajustes") and isSelectable()).performClick()
        text("Funciones instaladas en la aplicación").performScrollTo().performClick()
    }

    /** Installs a package file through the module picker; returns after the picker answered. */
    private fun pick(bytes: ByteArray) {
        text("Instalar").performClick()
        val file = File(app.cacheDir, "module-${System.nanoTime()}.nelkmod").apply { writeBytes(bytes) }
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun approve() {
        // The review dialog's Instalar: the page has one too.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Instalar")).fetchSemanticsNodes().size > 1 }
        inDialog("Instalar").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Instalar")).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun moduleFromAFileIsReviewedInstalledRunsItsHomeButtonThenIsDisabledAndRemoved() {
        openModules()
        pick(packages.build(packages.manifest("test.hello", capabilities), mapOf("main.js" to script)))
        approve()
        await("test.hello")
        await("Desactivar")

        compose.onNodeWithContentDescription("Volver a ajustes").performClick()
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        await("Hello")
        text("Hello").performScrollTo().performClick()
        await("clicked 1")
        inDialog("Cerrar").performClick()

        openModules()
        text("Desactivar").performClick()
        await("Activar")
        text("Desinstalar").performClick()
        inDialog("Desinstalar").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("test.hello")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun packageWithBadSignatureIsRefusedWithItsMessage() {
        openModules()
        pick(packages.build(packages.manifest("test.hello", capabilities), mapOf("main.js" to script), tamper = true))
        await("content-mismatch")
        assertEquals(1, compose.onAllNodes(hasText("Instalar")).fetchSemanticsNodes().size) // no review
    }

    @Test
    fun moduleIsInstalledFromTheCatalogueThenItsUpdateIsNoticedAndInstalled() = ModuleCatalogServer().use { server ->
        ModuleNetworkPolicy.useDevOrigin(server.origin)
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

        await("Actualizaciones de módulos")
        inDialog("Ver actualizaciones").performClick()
        // The catalogue still shows the module's versions.
        compose.onNode(release("1.1.0")).performClick()
        text("Instalar").performClick()
        approve()
        compose.onNode(hasText("Instalados") and isSelectable()).performClick()
        await("1.1.0")
        text("test.catalog").assertExists()
        Unit
    }
}

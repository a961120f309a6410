/*
 * Tests an AndroidExtensionOwner built directly, with no activity on screen. Each test writes a
 * package file to the cache directory, imports it through the owner, and reads the owner's message
 * and state flows. Owner calls run on a coroutine scope while the drive helper keeps the
 * Robolectric main looper idling. Every port given to the owner throws and its snapshots are
 * empty, so only package checking and module start-up are tested.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelririo.nelkano.extensions.MemoryModuleSecretStore
import com.pelririo.nelkano.sdk.EmulationOperations
import com.pelririo.nelkano.sdk.PlatformFeaturePorts
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class, // the module owner alone, without the app's graph
    shadows = [ShadowQuickJs::class, ShadowIsolatedServiceContext::class, ShadowPipeParcelFileDescriptor::class],
    instrumentedPackages = ["com.pelririo.nelkano.extensions.runtime.android.QuickJs"],
)
class ModuleJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * SupervisorJob keeps one failed drive from cancelling the scope for later calls. stop cancels
     * the scope after every test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val packages = TestModulePackages()
    /**
     * A module that activates at once and contributes nothing else.
     */
    private val script = "export function createModule(host) { return { async activate() { return null; } }; }"

    @After
    fun stop() = scope.cancel()

    /**
     * Each port throws on use, so these tests rely on no emulation, account or platform feature
     * behaviour.
     */
    private fun owner() = AndroidExtensionOwner(
        context = app,
        scope = scope,
        snapshot = { JsonArray(emptyList()) },
        saveSnapshot = { JsonArray(emptyList()) },
        backend = object : EmulationOperations {
            override suspend fun call(method: String, args: JsonArray): JsonElement = error("emulation-unavailable")
        },
        moduleCall = { _, _, _ -> error("account-unavailable") },
        features = object : PlatformFeaturePorts {
            override suspend fun call(owner: String, method: String, args: JsonArray): JsonElement = error("platform-feature-unavailable")
        },
        secretStore = MemoryModuleSecretStore(),
    )

    /** Runs owner work off the main thread while the main looper (binding callbacks) keeps turning. */
    private fun <T> drive(block: suspend () -> T): T {
        // Polls every 5 ms of real time for up to 30 s, idling the main looper on each pass. Work
        // that never completes fails with "timed out" instead of hanging the run.
        val work = scope.async { block() }
        val deadline = System.currentTimeMillis() + 30_000
        while (!work.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(work.isCompleted) { "timed out" }
        // getCompleted is opt-in coroutine API. It is reached only after the check has passed, so
        // the job is always complete here.
        @Suppress("OPT_IN_USAGE")
        return work.getCompleted()
    }

    /**
     * nanoTime keeps each package file name distinct within a run.
     */
    private fun packageFile(bytes: ByteArray) = File(app.cacheDir, "module-${System.nanoTime()}.nelkmod").apply { writeBytes(bytes) }

    private fun install(owner: AndroidExtensionOwner, bytes: ByteArray) {
        // Two separate drives: approve takes no package, so it runs only once the import has fully
        // finished.
        drive { owner.importFromUri(Uri.fromFile(packageFile(bytes))) }
        drive { owner.approve() }
    }

    private val capabilities = listOf("storage.private.cas")

    @Test
    fun packageWithUnsupportedCapabilityIsRefused() {
        val owner = owner()
        // The capability list ["everything"] is refused at import, so no approve step follows.
        drive { owner.importFromUri(Uri.fromFile(packageFile(packages.build(packages.manifest("test.hello", listOf("everything")), mapOf("main.js" to script))))) }
        assertEquals("unsupported-capability", owner.message.value)
        // Only essential entries remain, so the refused package added nothing to the state.
        assertTrue(owner.state.value.all { it.essential })
    }

    @Test
    fun moduleWhoseRequiredProviderIsMissingIsInstalledButNotStarted() {
        val owner = owner()
        // A required dependency (optional false) on test.base 1.0.0, which no installed module
        // provides.
        val manifest = packages.manifest("test.user", capabilities)
            .put("dependencies", org.json.JSONArray().put(JSONObject().put("id", "test.base").put("version", "1.0.0").put("optional", false)))
        install(owner, packages.build(manifest, mapOf("main.js" to script)))
        // single fails unless exactly one non-essential module is listed, which is the one just
        // installed.
        val status = owner.state.value.single { !it.essential }
        assertEquals("test.base", status.descriptor.dependencies.single().id.value)
        assertFalse(status.active)
        // The module is recorded with its dependency but left inactive, and it carries this error
        // in place of a start.
        assertEquals("required-provider-unavailable", status.error)
    }
}

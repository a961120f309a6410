package com.pelririo.nelkano.platform.android

import android.app.Application
import android.content.ContextWrapper
import com.pelririo.nelkano.application.AppUpdateOwner
import com.pelririo.nelkano.application.AppUpdatePhase
import com.pelririo.nelkano.application.AppUpdateState
import com.pelririo.nelkano.modular.BuildConfig
import com.pelririo.nelkano.stubs.PlatformStandInServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** Checking for an update and downloading it, against the local stand-in update server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdatesJobTest {
    private val server = PlatformStandInServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The dev package is the one that may take its update origin from a setting.
    private val dev = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        override fun getPackageName() = "com.pelririo.nelkano.modular.dev"
    }
    private val apk = ByteArray(50_000) { (it * 7).toByte() }

    @Before
    fun arm64() = ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))

    @After
    fun stop() {
        scope.cancel()
        server.close()
    }

    private fun owner() = AppUpdateOwner(
        AndroidAppUpdates(dev, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong(), server.origin),
        scope,
        { true },
        System::currentTimeMillis,
    )

    private fun AppUpdateOwner.await(vararg phases: AppUpdatePhase): AppUpdateState =
        runBlocking { withTimeout(60_000) { state.first { it.phase in phases } } }

    @Test
    fun checkShowsTheReleaseAndDownloadsIt() {
        server.release = PlatformStandInServer.Release(dev.packageName, "android-arm64", "4.3.0", 25, apk, "Mejoras")
        val owner = owner()
        owner.check(manual = true)
        val found = owner.await(AppUpdatePhase.AVAILABLE, AppUpdatePhase.ERROR)
        assertEquals(AppUpdatePhase.AVAILABLE, found.phase)
        assertTrue(found.show)
        assertEquals("4.3.0", found.release!!.installation.version)
        assertEquals("Mejoras", found.release!!.notes)

        // The check's job may still be finishing when AVAILABLE shows; download() ignores calls until it has.
        runBlocking { withTimeout(60_000) { while (owner.state.value.phase == AppUpdatePhase.AVAILABLE) { owner.download(); delay(20) } } }
        val ready = owner.await(AppUpdatePhase.READY, AppUpdatePhase.ERROR)
        assertEquals(AppUpdatePhase.READY, ready.phase)
        assertEquals(apk.size.toLong(), ready.received)
        val artifact = File(dev.cacheDir, "app-updates").listFiles()!!.single()
        assertArrayEquals(apk, artifact.readBytes())
    }

    @Test
    fun releaseForAnotherAppIsRefused() {
        server.release = PlatformStandInServer.Release("com.pelririo.nelkano.modular", "android-arm64", "4.3.0", 25, apk, "")
        val owner = owner()
        owner.check(manual = true)
        val state = owner.await(AppUpdatePhase.AVAILABLE, AppUpdatePhase.ERROR)
        assertEquals(AppUpdatePhase.ERROR, state.phase)
        assertNull(state.release)
    }
}

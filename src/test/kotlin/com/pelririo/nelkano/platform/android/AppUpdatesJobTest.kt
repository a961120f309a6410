package com.pelririo.nelkano.platform.android

import android.app.Application
import android.content.ContextWrapper
import com.pelririo.nelkano.application.AppUpdateOwner
import com.pelririo.nelkano.application.AppUpdatePhase
import com.pelririo.nelkano.application.AppUpdateState
import com.pelririo.nelkano.modular.BuildConfig
import com.pelririo.nelkano.stubs.PlatformStandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** A release the local stand-in update server offers for another app is refused. (Check and download: PlatformUiJobsTest.) */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdatesJobTest {
    private val server = PlatformStandInServer()
    /**
     * SupervisorJob keeps one failing child from cancelling the other jobs that the owner starts
     * in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The dev package is the one that may take its update origin from a setting.
    private val dev = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        override fun getPackageName() = "com.pelririo.nelkano.modular.dev"
    }
    /**
     * A 1,000-byte all-zero body, enough to fill the release's download.
     */
    private val apk = ByteArray(1_000)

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

    /**
     * Returns the first state in one of the given phases; if none arrives within 60 seconds,
     * withTimeout throws and the test fails.
     */
    private fun AppUpdateOwner.await(vararg phases: AppUpdatePhase): AppUpdateState =
        runBlocking { withTimeout(60_000) { state.first { it.phase in phases } } }

    @Test
    fun releaseForAnotherAppIsRefused() {
        // The release's package lacks the ".dev" suffix that the dev context reports.
        server.release = PlatformStandInServer.Release("com.pelririo.nelkano.modular", "android-arm64", "4.3.0", 25, apk, "")
        val owner = owner()
        owner.check(manual = true)
        val state = owner.await(AppUpdatePhase.AVAILABLE, AppUpdatePhase.ERROR)
        // Waiting for either phase means an accepted release would show as AVAILABLE and fail
        // here, rather than hang.
        assertEquals(AppUpdatePhase.ERROR, state.phase)
        assertNull(state.release)
    }
}

package com.pelririo.nelkano.platform.android

import android.app.Application
import com.pelririo.nelkano.application.UsagePlayback
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.stubs.PlatformStandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Refusing usage statistics sends nothing to the local stand-in usage endpoint. (Sharing them: PlatformUiJobsTest.) */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UsageStatisticsJobTest {
    private val server = PlatformStandInServer()

    @After
    fun stop() = server.close()

    private fun play(allowed: Boolean) {
        val statistics = androidUsageStatistics(RuntimeEnvironment.getApplication(), server.usageEndpoint, "usage_statistics")
        statistics.setForeground(true)
        statistics.choose(allowed)
        statistics.observe(UsagePlayback(SessionReference("session", 1), "nes", playing = true))
        assertEquals(if (allowed) 1L else null, statistics.state.value.systems["nes"]?.sessions)
    }

    @Test
    fun consentOffSendsNothing() {
        play(allowed = false)
        Thread.sleep(1_000)
        assertTrue(server.usageRequests.isEmpty())
    }
}

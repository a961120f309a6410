package com.pelririo.nelkano.platform.android.secondscreen

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelririo.nelkano.platform.android.media.DisplayRoutingPort
import com.pelririo.nelkano.platform.android.media.EmulationPresentationPort
import com.pelririo.nelkano.platform.android.media.EmulationScreen
import com.pelririo.nelkano.platform.android.media.EmulationSession
import com.pelririo.nelkano.platform.android.media.EmulationSystem
import com.pelririo.nelkano.platform.android.media.ModuleHost
import com.pelririo.nelkano.platform.android.media.RemoteTouchPort
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A second screen on this machine: the bridge's receiver is advertised, found by discovery, paired
 * after the receiver accepts, connected, and the screens are swapped while a DS game is routed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowLocalNsdManager::class])
class SecondScreenJobTest {
    private val routes = CopyOnWriteArrayList<String>()
    private val host = object : ModuleHost {
        override fun currentSession() = EmulationSession(EmulationSystem.NDS, true, false)
        override fun invalidateModuleUi() = Unit
        override fun presentation() = object : EmulationPresentationPort {
            override fun requestFullscreen(owner: String) { routes += "fullscreen" }
            override fun clearFullscreen(owner: String) { routes += "windowed" }
        }
        override fun remoteTouch() = object : RemoteTouchPort {
            override fun sendTouch(system: EmulationSystem, x: Int, y: Int, pressed: Boolean) = Unit
            override fun releaseTouch(system: EmulationSystem) = Unit
        }
        override fun displayRouting() = object : DisplayRoutingPort {
            override fun routeLocalScreen(owner: String, system: EmulationSystem, local: EmulationScreen) { routes += "local:$local" }
            override fun clearRoute(owner: String) { routes += "clear" }
        }
    }

    private fun SecondScreenNativeBridge.until(test: (JSONObject) -> Boolean): JSONObject {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            val value = snapshot()
            if (test(value)) return value
            check(System.currentTimeMillis() < deadline) { "timed out at $value" }
            Thread.sleep(20)
        }
    }

    @Test
    fun pairConnectAndSwapScreens() {
        val bridge = SecondScreenNativeBridge(ApplicationProvider.getApplicationContext(), host)
        try {
            bridge.session(host.currentSession())
            bridge.receiver(true)
            bridge.discover()
            val device = bridge.until { it.getJSONArray("devices").length() > 0 }.getJSONArray("devices").getJSONObject(0)
            bridge.connect(device.getString("id"))
            // An unknown sender waits for the receiver to accept the pairing.
            bridge.until { it.has("pairing") }
            bridge.pair(true)
            val connected = bridge.until { it.getString("state") == "CONNECTED" }
            assertEquals(device.getString("id"), connected.getJSONArray("remembered").getJSONObject(0).getString("id"))
            assertEquals("TOP", connected.getString("screen"))
            assertEquals(listOf("local:BOTTOM", "fullscreen"), routes.toList())

            bridge.swap()
            assertEquals("BOTTOM", bridge.snapshot().getString("screen"))
            assertEquals("local:TOP", routes.last())

            bridge.disconnect()
            assertEquals("DISCONNECTED", bridge.snapshot().getString("state"))
            assertTrue(routes.containsAll(listOf("clear", "windowed")))
        } finally {
            bridge.close()
        }
    }
}

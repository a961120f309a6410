package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.stubs.PlatformStandInServer
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sending an error report with its state and screenshot to the local stand-in report endpoint. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ErrorReportJobTest {
    private val server = PlatformStandInServer()

    @After
    fun stop() = server.close()

    @Test
    fun reportIsSent() {
        val directory = Files.createTempDirectory("report").toFile()
        val state = directory.resolve("state.bin").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val screenshot = directory.resolve("screenshot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val metadata = JSONObject().put("system", "NES").put("slot", 1).put("state_sha256", ReportMultipartTransport.sha(state))
        var opened = 0
        val answer = ReportMultipartTransport.send("token-1", metadata, state, screenshot, { if (it != null) opened++ }, server.origin)
        assertEquals(201, answer.getInt("status"))
        assertEquals(true, answer.getJSONObject("body").getBoolean("ok"))
        assertEquals(1, opened)
        val report = server.reports.single()
        assertEquals("token-1", report.token)
        assertEquals(listOf("metadata", "state", "screenshot"), report.parts.map { it.name })
        assertEquals(metadata.toString(), JSONObject(String(report.parts[0].bytes)).toString())
        assertEquals("state.bin", report.parts[1].filename)
        assertArrayEquals(state.readBytes(), report.parts[1].bytes)
        assertArrayEquals(screenshot.readBytes(), report.parts[2].bytes)
    }
}

package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.adapters.cores.Chip8CoreFactory
import com.pelririo.nelkano.application.CoreRegistry
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.NativeEngineConnector
import com.pelririo.nelkano.domain.NativeEngineDescriptor
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.stubs.PlatformStandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A module sends an error report with a game's saved state: the report operations lease the
 * state and post it, with the signed-in account's token, to the local stand-in report endpoint.
 * (The app's own pages offer no report form; a module does.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ErrorReportJobTest {
    private val server = PlatformStandInServer()
    private val origin = NelkanoAccountTransport.ORIGIN

    @After
    fun stop() {
        NelkanoAccountTransport.ORIGIN = origin
        server.close()
    }

    @Test
    fun reportWithAStateIsSent() = runBlocking {
        NelkanoAccountTransport.ORIGIN = server.origin
        val context = RuntimeEnvironment.getApplication()
        val resources = AndroidGameResources(context)
        val library = AndroidGameLibrary(context, resources)
        val game = GameDescriptor(GameId("d".repeat(64)), "Bar", "chip8", ResourceRef("bar.ch8"))
        library.register(game)
        val state = ByteArray(3000) { it.toByte() }
        resources.write(game.id, 1, state)
        val account = AndroidAccountGateway(context)
        account.adopt(JSONObject().put("access_token", "token-1").put("user", JSONObject().put("uid", 5).put("error_reports", true)), true)
        val sessions = SessionOwner(CoreRegistry(Chip8CoreFactory { ByteArray(0) }, object : NativeEngineConnector {
            override suspend fun open(engine: NativeEngineDescriptor, game: GameDescriptor, binding: CoreBinding) = error("no external engines")
        }), resources, CoroutineScope(Dispatchers.Default))
        val reports = AndroidReportOperations(context, library, resources, sessions, account, { false }, "4.2.0", 24)
        val owner = "nelkano.reports@module"

        val listed = (reports.call(owner, "reports.list", JSONArray().put(game.id.value)) as JSONArray).getJSONObject(0)
        val lease = reports.call(owner, "reports.acquire", JSONArray().put(JSONObject().put("gameId", game.id.value).put("slot", 1)
            .put("stateId", listed.getString("id")).put("version", listed.getString("version")))) as JSONObject
        val resource = lease.getJSONObject("state")
        val metadata = JSONObject().put("system", "CHIP8").put("slot", 1).put("state_sha256", resource.getString("sha256"))
        val answer = reports.call(owner, "reports.postMultipart", JSONArray().put(JSONObject()
            .put("path", "/api/nelkano/error-reports").put("accountId", "5").put("lease", lease.getString("lease"))
            .put("parts", JSONArray().put(JSONObject().put("name", "metadata").put("text", metadata.toString()))
                .put(JSONObject().put("name", "state").put("resource", resource))))) as JSONObject
        assertEquals(201, answer.getInt("status"))
        val report = server.reports.single()
        assertEquals("token-1", report.token)
        assertEquals(listOf("metadata", "state"), report.parts.map { it.name })
        assertEquals(metadata.toString(), JSONObject(String(report.parts[0].bytes)).toString())
        assertArrayEquals(state, report.parts[1].bytes)
    }
}

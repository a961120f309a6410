/*
 * Drives SessionOwner directly, with no UI, against the built-in cores and in-memory storage. It
 * checks automatic saves, the module timeline, screenshot and clip recording, and what happens
 * with an unknown system. ROM bytes come from the roms map keyed by the ResourceRef value, saves
 * and battery data live in MemorySaves and MemoryBattery, and CoreRegistry gets a connector that
 * rejects every external engine. Sessions and the helper owners share one scope on the default
 * dispatcher, and tearDown closes the sessions before cancelling that scope. Most tests open the
 * CHIP-8 bar program, wait in activeFrame for the drawn picture, then act on that Active state's
 * session.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.adapters.cores.AndroidCoreFactory
import com.pelririo.nelkano.domain.AUTO_SAVE_SLOT
import com.pelririo.nelkano.domain.BatteryStorage
import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.GameCapture
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ModuleDocumentExchange
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.domain.NativeEngineConnector
import com.pelririo.nelkano.domain.NativeEngineDescriptor
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.SaveStorage
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionOwnerJobsTest {
    /**
     * SupervisorJob keeps one failing child from cancelling the rest; Default runs the work on
     * threads without needing a looper.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * ROM bytes keyed by ResourceRef value; game() sets that value to the ROM key.
     */
    private val roms = mutableMapOf<String, ByteArray>()
    private val saves = MemorySaves()
    private val battery = MemoryBattery()
    /**
     * getValue throws for a key that was never put, so a wrong reference fails at once.
     */
    private val read: suspend (ResourceRef) -> ByteArray = { roms.getValue(it.value) }
    private val builtin = AndroidCoreFactory(read, { it.value }, { it.value }, battery, { "keys" })
    /**
     * Only built-in cores can be reached, because opening any external engine throws.
     */
    private val registry = CoreRegistry(builtin, object : NativeEngineConnector {
        override suspend fun open(engine: NativeEngineDescriptor, game: GameDescriptor, binding: CoreBinding) =
            error("no external engines")
    })
    private val sessions = SessionOwner(registry, saves, scope)

    @After
    fun tearDown() {
        // Sessions are closed while the scope still runs, and only then is the scope cancelled.
        runBlocking { sessions.close() }
        scope.cancel()
    }

    @Test
    fun automaticSaveIsWrittenWhileThePolicyAsksForIt() = runBlocking {
        roms["chip8"] = barUntilKey()
        val policy = AutoSavePolicy()
        // Built with a 50 ms interval and not kept; the test relies on it acting from construction
        // on.
        AutoSaveOwner(policy, sessions, scope, intervalMillis = 50)
        sessions.open(game("chip8", "chip8"))
        activeFrame { it.pixels[0] }
        // Four intervals pass while the policy is off.
        delay(200)
        // No automatic slot yet, because no owner has asked for saving.
        assertFalse(AUTO_SAVE_SLOT in saves.slots(GameId("game-chip8")))

        // Turning the policy on for one owner is enough for saves to start.
        policy.set("module", true)
        // Polls every 10 ms for up to 5 seconds.
        withTimeout(5_000) { while (AUTO_SAVE_SLOT !in saves.slots(GameId("game-chip8"))) delay(10) }
    }

    @Test
    fun timelineRewindRestoresAnEarlierFrame() = runBlocking {
        val timeline = pausedTimeline()
        // setEnabled answers with a status object whose active flag shows that the timeline is on.
        assertTrue((timeline.call("timeline.setEnabled", "enabled" to true) as JSONObject).getBoolean("active"))
        // Recording a frame with key 0 held moves the paused game on, and the program erases the
        // bar.
        timeline.call("timeline.recordInput", "input" to JSONObject().put("keys", JSONArray().put(0)), "captureState" to false)
        assertFalse((sessions.state.value as SessionState.Active).frame!!.pixels[0])
        // Stepping back one frame with rewind allowed lands on the oldest recorded frame.
        val status = timeline.call("timeline.step", "direction" to "backward", "frames" to 1, "allowRewind" to true) as JSONObject
        // The bar is drawn again, so the earlier picture was restored.
        assertTrue((sessions.state.value as SessionState.Active).frame!!.pixels[0])
        assertEquals(status.getLong("oldestFrame"), status.getLong("frame"))
        // The operations are shut down at the end of each test.
        timeline.operations.shutdown()
    }

    @Test
    fun timelineReplayPlaysItsInputs() = runBlocking {
        val timeline = pausedTimeline()
        assertTrue((timeline.call("timeline.setEnabled", "enabled" to true) as JSONObject).getBoolean("active"))
        // Inputs to replay: key 0 held on frame 1.
        val inputs = JSONArray().put(JSONObject().put("frame", 1).put("keys", JSONArray().put(0)))
        val status = timeline.call("timeline.replay", "inputs" to inputs, "verifyStates" to false) as JSONObject
        // The status reports the frame that the replay reached.
        assertEquals(1L, status.getLong("frame"))
        // Key 0 on frame 1 erased the bar, just as when played live.
        assertFalse((sessions.state.value as SessionState.Active).frame!!.pixels[0])
        timeline.operations.shutdown()
    }

    @Test
    fun screenshotAndClipOfAPlayingGameAreWritten() = runBlocking {
        roms["chip8"] = barUntilKey()
        sessions.open(game("chip8", "chip8"))
        val playing = activeFrame { it.pixels[0] }
        // Media files go into a fresh temporary folder, and images are encoded by RowImages.
        val media = SessionMediaOperations(createTempDirectory().toFile(), sessions, null, RowImages(), NoDocuments(), scope)
        // Registers the module owner that the calls below use.
        media.start("module")
        val caps = setOf("media.capture", "media.record")
        // Calls name their session by id and generation.
        val session = JSONObject().put("id", playing.session.id).put("generation", playing.session.generation)
        // Each call passes its argument in a one-element array, along with the granted
        // capabilities and a check that always passes.
        suspend fun call(method: String, argument: JSONObject) =
            media.call("module", method, JSONArray().put(argument), caps) { true } as JSONObject
        // Reads a whole item from offset 0 and decodes its Base64 payload.
        suspend fun read(id: String, size: Int) =
            Base64.getDecoder().decode(call("media.read", JSONObject().put("id", id).put("offset", 0).put("length", size)).getString("dataBase64"))

        val shot = call("media.capture", JSONObject().put("session", session).put("format", "png"))
        assertEquals("complete", shot.getString("state"))
        // -1 is the 0xFF marker that RowImages puts first, so the screenshot went through the
        // platform's image().
        assertEquals(-1, read(shot.getString("id"), shot.getInt("size"))[0].toInt())

        // 10 fps for at most 1 second, stopped after 300 ms, before that limit.
        val clip = call("media.startRecording", JSONObject().put("session", session).put("fps", 10).put("maxSeconds", 1))
        delay(300)
        val stopped = call("media.stopRecording", JSONObject().put("id", clip.getString("id")))
        assertEquals("complete", stopped.getString("state"))
        val avi = read(clip.getString("id"), stopped.getInt("size"))
        // An AVI file starts with a RIFF header.
        assertEquals("RIFF", String(avi, 0, 4))
        // The RIFF size field is the file length minus the 8 bytes of the id and size.
        assertEquals(avi.size - 8, ByteBuffer.wrap(avi, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        // 00dc chunks hold the video frames and idx1 is the index.
        assertTrue(String(avi, Charsets.ISO_8859_1).contains("00dc") && String(avi, Charsets.ISO_8859_1).contains("idx1"))
        media.shutdown()
    }

    @Test
    fun unknownSystemLeavesTheGameUnavailable() = runBlocking {
        sessions.open(game("x", "unknown-system"))
        // The state is already Unavailable when open returns, with no waiting.
        assertTrue(sessions.state.value is SessionState.Unavailable)
    }

    /** A CHIP-8 game paused once its bar is drawn, with module timeline calls on its session. */
    private inner class PausedTimeline(val operations: SessionTimelineOperations, val drawn: SessionState.Active) {
        /**
         * Each call names the drawn session by id and generation.
         */
        suspend fun call(method: String, vararg values: Pair<String, Any>): Any? {
            val session = JSONObject().put("id", drawn.session.id).put("generation", drawn.session.generation)
            // Extra key-value pairs are merged into the argument next to the session.
            val argument = JSONObject().put("session", session).apply { values.forEach { (key, value) -> put(key, value) } }
            // Calls carry the module owner and only the timeline capability, and the check always
            // passes.
            return operations.call("module", method, JSONArray().put(argument), setOf("emulation.timeline")) { true }
        }
    }

    private suspend fun pausedTimeline(): PausedTimeline {
        roms["chip8"] = barUntilKey()
        sessions.open(game("chip8", "chip8"))
        val drawn = activeFrame { it.pixels.take(4) == listOf(true, true, true, true) }
        // operate returns true once the pause is accepted, and the bar stays drawn while paused.
        assertTrue(sessions.operate(drawn.session, PlayerOperation.PAUSE))
        // Gives the paused session time to settle before the timeline starts.
        delay(100)
        // start registers the module owner that call() names.
        return PausedTimeline(SessionTimelineOperations(sessions) { "a".repeat(64) }.apply { start("module") }, drawn)
    }

    /**
     * Waits on the state flow for the first Active state whose frame passes, and fails after 5
     * seconds.
     */
    private suspend fun activeFrame(accept: (VideoFrame) -> Boolean): SessionState.Active = withTimeout(5_000) {
        sessions.state.first { state ->
            val frame = (state as? SessionState.Active)?.frame
            frame != null && accept(frame)
        } as SessionState.Active
    }

    /**
     * The GameId gets a game- prefix and the ResourceRef is the ROM key, for example game-chip8
     * and chip8.
     */
    private fun game(rom: String, system: String) =
        GameDescriptor(GameId("game-$rom"), rom, system, ResourceRef(rom))

    /** CHIP-8: draws a 4-pixel bar, waits for key 0, then beeps and erases the bar. */
    private fun barUntilKey() = bytes(
        0x62, 0x3C, 0xA2, 0x10, 0xD0, 0x11, 0xE1, 0x9E, 0x12, 0x06,
        0xF2, 0x18, 0xD0, 0x11, 0x12, 0x0E, 0xF0,
    )

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** Encodes a picture as its first row of ARGB values behind a 0xFF marker. */
    private class RowImages : SessionMediaPlatform {
        override suspend fun surface(reference: SurfaceReference): VideoScreen? = null
        /**
         * ByteBuffer writes each int big-endian, so every pixel takes four bytes after the marker;
         * the format argument is not used.
         */
        override fun image(screen: VideoScreen, format: String) =
            byteArrayOf(-1) + ByteBuffer.allocate(screen.width * 4).apply { screen.argb.take(screen.width).forEach { putInt(it) } }.array()
        /**
         * With no surfaces, captures must come from the ARGB frame.
         */
        override fun surfaceAvailable(reference: SurfaceReference) = false
    }

    private class NoDocuments : ModuleDocumentExchange {
        override val available = false
        /**
         * Export always reports failure, and pick is never expected to run.
         */
        override suspend fun export(owner: String, name: String, mimeType: String, bytes: ByteArray) = false
        override suspend fun pick(owner: String, name: String, mimeType: String): ByteArray = error("unused")
    }

    private class MemoryBattery : BatteryStorage {
        val stored = mutableMapOf<GameId, ByteArray>()
        override suspend fun readBattery(game: GameId) = stored[game]
        /**
         * Stores a copy, so later changes to the caller's array do not reach the store.
         */
        override suspend fun writeBattery(game: GameId, data: ByteArray) { stored[game] = data.copyOf() }
    }

    private class MemorySaves : SaveStorage {
        private val states = mutableMapOf<Pair<GameId, Int>, ByteArray>()
        /**
         * Every binding shares this one store.
         */
        override fun forBinding(binding: CoreBinding?): SaveStorage = this
        override suspend fun bindings(game: GameId): List<CoreBinding> = emptyList()
        /**
         * Stores the given array itself, and a later write to the same slot replaces it.
         */
        override suspend fun write(game: GameId, slot: Int, bytes: ByteArray) { states[game to slot] = bytes }
        override suspend fun writeCaptured(game: GameId, slot: Int, bytes: ByteArray, frame: VideoFrame?) = write(game, slot, bytes)
        override suspend fun read(game: GameId, slot: Int) = states[game to slot]
        override suspend fun remove(game: GameId, slot: Int) { states.remove(game to slot) }
        /**
         * Slots of one game, in ascending order.
         */
        override suspend fun slots(game: GameId) = states.keys.filter { it.first == game }.map { it.second }.sorted()
        override suspend fun slotsForGames(games: Collection<GameId>) = games.associateWith { slots(it) }
        /**
         * Ages, thumbnails, covers and captures are not kept, so they answer null, false or empty.
         */
        override suspend fun ageSeconds(game: GameId, slot: Int): Long? = null
        override suspend fun hasThumbnail(game: GameId, slot: Int) = false
        override suspend fun thumbnail(game: GameId, slot: Int): VideoScreen? = null
        override suspend fun cover(game: GameId): VideoScreen? = null
        override suspend fun coverSlot(game: GameId): Int? = null
        override suspend fun selectCover(game: GameId, slot: Int?) = Unit
        override suspend fun coverCapture(game: GameId): String? = null
        override suspend fun selectCapture(game: GameId, id: String) = Unit
        override suspend fun captures(game: GameId): List<GameCapture> = emptyList()
        override suspend fun capture(game: GameId, image: VideoScreen): GameCapture = error("unused")
        override suspend fun captureThumbnail(game: GameId, id: String): VideoScreen? = null
        override suspend fun captureForSharing(game: GameId, id: String): VideoScreen? = null
        override val canExportCaptures = false
        override suspend fun exportCapture(game: GameId, id: String) = false
        override suspend fun removeCapture(game: GameId, id: String) = Unit
    }
}

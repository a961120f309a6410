/*
 * Opens a GBA game through NativeCoreFactory under Robolectric, with the native bridge replaced by
 * ShadowGbaNative, and checks which systems the factory serves. The factory is wired to a
 * temporary folder: ROM references pass through as file paths, each id gets its own subfolder,
 * keys come from the folder itself, and battery data sits in an in-memory map. The GBA test calls
 * the session's frame(), key(), save() and restore() in order and compares the first ARGB value of
 * each picture.
 */
package com.pelririo.nelkano.adapters.cores

import android.app.Application
import com.pelririo.nelkano.adapters.nativebridge.ShadowGbaNative
import com.pelririo.nelkano.domain.BatteryStorage
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ResourceRef
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [ShadowGbaNative::class],
    instrumentedPackages = ["com.pelririo.nelkano.adapters.nativebridge"],
)
class NativeCoreFactoryTest {
    private val folder: File = Files.createTempDirectory("native-factory").toFile()
    /**
     * Battery bytes are keyed by the GameId's string value; reading returns null for a game never
     * written.
     */
    private val batteries = mutableMapOf<String, ByteArray>()
    private val battery = object : BatteryStorage {
        override suspend fun readBattery(game: GameId) = batteries[game.value]
        override suspend fun writeBattery(game: GameId, data: ByteArray) { batteries[game.value] = data }
    }
    /**
     * directory creates the folder on demand, because mkdirs runs before the path is returned.
     */
    private val factory = NativeCoreFactory(
        path = { it.value },
        directory = { File(folder, it.value).apply { mkdirs() }.path },
        battery = battery,
        keysDirectory = { folder.path },
    )

    @Test
    fun gbaGameOpensThroughTheFactoryAndShowsTheEngineFrame() = runBlocking {
        val rom = File(folder, "game.gba").apply { writeBytes(ByteArray(192) { (it * 7).toByte() }) }
        // adapter returns null for systems it does not serve, so !! makes a missing gba adapter
        // fail here.
        val session = factory.adapter("gba")!!.open(GameDescriptor(GameId("g1"), "Game", "gba", ResourceRef(rom.path)))

        val idle = session.frame()
        assertEquals(240 to 160, idle.width to idle.height)
        assertTrue(idle.hasCompleteArgb())
        session.key(20, true)
        val held = session.frame()
        // Holding the key must change the first pixel; argb is forced non-null because only the
        // idle frame was checked for completeness.
        assertNotEquals(idle.argb!![0], held.argb!![0])

        // Restoring a state releases the held button, so the restored picture is the idle one.
        session.restore(session.save())
        assertEquals(idle.argb!![0], session.frame().argb!![0])
        session.close()
    }

    @Test
    fun systemsOutsideTheNativeListGetNoAdapter() {
        // Both lookups return null rather than throwing.
        assertNull(factory.adapter("nes"))
        assertNull(factory.adapter("switch"))
    }
}

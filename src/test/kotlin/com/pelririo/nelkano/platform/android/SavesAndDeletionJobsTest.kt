package com.pelririo.nelkano.platform.android

import android.app.Application
import com.pelririo.nelkano.application.SaveLibraryOwner
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.VideoFrame
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The Saves page data, through AndroidGameResources as the app wires it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SavesAndDeletionJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val pick = TestDocuments.install(File(context.cacheDir, "picked"))
    private val resources = AndroidGameResources(context)
    private val library = AndroidGameLibrary(context, resources)
    private val importer = AndroidGameImporter(context, library)

    private fun rom(size: Int, marker: Int) = ByteArray(size) { (it * 7 + marker).toByte() }.also { it[0x100] = 0 }

    private fun import(vararg files: Pair<String, ByteArray>): List<GameDescriptor> = runBlocking {
        val refs = files.map { (name, bytes) -> ResourceRef(pick(name, bytes).toString()) }
        importer.groups(refs).flatMap { importer.importGames(it) {} }
    }

    @Test
    fun listsSavesWithBatteryAndState() = runBlocking {
        val game = import("Pokemon.gb" to rom(0x8000, 6)).single()
        // Imported games are stored under absolute paths, which the player resolves and hashes.
        assertTrue(File(resources.path(game.content)).isFile)
        assertEquals(64, resources.digest(game.content).length)
        resources.writeBattery(game.id, ByteArray(0x2000) { 1 })
        resources.writeCaptured(game.id, 2, byteArrayOf(9, 9, 9), VideoFrame(2, 1, argb = intArrayOf(-1, 0)))
        val saves = SaveLibraryOwner(library, resources)
        saves.refresh()
        val saved = saves.state.value.single()
        assertEquals(game.id to 2, saved.game.id to saved.slot)
        assertEquals(2, saved.thumbnail?.width)
        assertArrayEquals(ByteArray(0x2000) { 1 }, resources.readBattery(game.id))
        saves.delete(listOf(saved.id))
        assertTrue(saves.state.value.isEmpty())
        assertNull(resources.read(game.id, 2))
    }
}

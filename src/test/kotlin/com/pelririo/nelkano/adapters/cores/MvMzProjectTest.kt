package com.pelririo.nelkano.adapters.cores

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.pelririo.nelkano.domain.BatteryStorage
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ResourceRef
import core.rpgmaker.backends.mvmz.MvMzMetadataReader
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MvMzProjectTest {
    @Test
    fun mvProjectFolderOpensAsAWebSessionSizedFromItsMetadata() {
        val root = Files.createTempDirectory("mv-game").toFile()
        File(root, "index.html").writeText("<html><body><script src=\"js/main.js\"></script></body></html>")
        File(root, "js").mkdirs(); File(root, "js/rpg_core.js").writeText("var Utils={RPGMAKER_NAME:'MV'};")
        File(root, "js/plugins.js").writeText("""var ${'$'}plugins = [{"name":"Community_Basic","status":true,"description":"Basic","parameters":{}}];""")
        File(root, "img").mkdirs(); File(root, "audio").mkdirs(); File(root, "data").mkdirs()
        File(root, "data/System.json").writeText("""{"gameTitle":"Tiny MV","versionId":7,"startMapId":1}""")
        File(root, "package.json").writeText("""{"name":"tiny","main":"index.html","window":{"title":"Tiny MV","width":640,"height":360}}""")

        val metadata = MvMzMetadataReader().read(root.toPath())
        assertEquals("Tiny MV", metadata.gameTitle())
        assertEquals(1, metadata.enabledPluginCount())

        val factory = NativeCoreFactory(
            path = { it.value },
            directory = { root.path },
            battery = object : BatteryStorage {
                override suspend fun readBattery(game: GameId): ByteArray? = null
                override suspend fun writeBattery(game: GameId, data: ByteArray) = Unit
            },
            keysDirectory = { root.path },
            context = RuntimeEnvironment.getApplication(),
        )
        val session = onMainLooper { factory.adapter("rpgmaker")!!.open(GameDescriptor(GameId("mv"), "Tiny MV", "rpgmaker", ResourceRef(root.path))) }
        // The page never answers the speed probe here, so the frame comes after its 250 ms timeout.
        val frame = onMainLooper { session.frame() }
        assertEquals(640 to 360, frame.width to frame.height)
        val view = AndroidRuntimeViews.view(checkNotNull(frame.surface).id) as WebView
        val page = checkNotNull(shadowOf(view).lastLoadedUrl)
        assertTrue(page.endsWith(".nelkano.local/index.html"))
        onMainLooper { session.close() }
    }

    // The WebView work runs on the main looper, which only moves while this thread idles it.
    private fun <T> onMainLooper(block: suspend () -> T): T {
        val work = CoroutineScope(Dispatchers.Default).async { block() }
        while (!work.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        return runBlocking { work.await() }
    }
}

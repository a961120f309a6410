/*
 * Starts the app and writes pictures of three pages, waiting at each step for module-driven
 * content to appear. The notice rule's order of 9 places it inside the activity rule, so the
 * notice is answered once MainActivity is up. start waits for extension startup and the "Amigos"
 * text, prints every text node, and saves the first picture. It then taps Inicio to enter touch
 * mode and visits Biblioteca and Ajustes, saving each. save draws the decor view into a bitmap, so
 * nothing needs to be shown on a device.
 */
package com.pelririo.nelkano.modular

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see the README): starts the app under Robolectric as Android does (the
 * application from the manifest, then MainActivity through create, start and resume), prints the
 * texts of the first screen and saves a picture of it as target/start-screen.png, then of the library and
 * settings pages as target/library-screen.png and target/settings-screen.png.
 * Not part of the test suite (the name matches no test pattern); run it with
 * `mvn -q test -Dtest=StartApp`. The picture is drawn with Robolectric's native graphics; the screen is a phone's,
 * 411x891 dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 9) val usageNotice = UsageNoticeAnswer(compose)

    @Test
    fun start() {
        // The bundled modules start with the app; their buttons and entries show once they are up.
        compose.waitUntil(30_000) { (compose.activity.application as NelkanoApplication).extensions().startupReady.value }
        // Each waitUntil fails the run if its condition is not met within 30 seconds.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Amigos")).fetchSemanticsNodes().isNotEmpty() }
        // The unmerged tree lists each node's own texts; a node's Text property is a list, hence
        // the flatMap.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("First screen of ${compose.activity.javaClass.simpleName}:")
        texts.forEach { println("  $it") }
        save("start")
        // The first tap only enters touch mode (see MainActivityTest): the selected tab takes it.
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        // Each pair maps a tab label to the file name prefix used by save.
        for ((tab, name) in listOf("Biblioteca" to "library", "Ajustes" to "settings")) {
            compose.onNode(hasText(tab) and isSelectable()).performClick()
            // Ajustes asks the modules for their entries when it opens.
            if (tab == "Ajustes") compose.waitUntil(30_000) { compose.onAllNodes(hasText("Editor de controles")).fetchSemanticsNodes().isNotEmpty() }
            save(name)
        }
    }

    private fun save(name: String) {
        // Waiting for idle lets pending composition and layout finish before the view is drawn.
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's current pixel size.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        // The path is relative, so target/ resolves against the working directory of the test run.
        val file = File("target/$name-screen.png").absoluteFile
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file (${view.width}x${view.height})")
    }
}

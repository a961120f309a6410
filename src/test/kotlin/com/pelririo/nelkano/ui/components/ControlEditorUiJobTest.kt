package com.pelririo.nelkano.ui.components

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.pelririo.nelkano.modular.MainActivity
import com.pelririo.nelkano.modular.NelkanoApplication
import com.pelririo.nelkano.modular.UsageNoticeAnswer
import com.pelririo.nelkano.platform.android.TestDocuments
import java.io.File
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The bundled control editor from the app's start: Ajustes > Controles, a control moved and saved, the next game. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ControlEditorUiJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 9) val usageNotice = UsageNoticeAnswer(compose)

    private fun tab(title: String) = compose.onNode(hasText(title) and isSelectable())
    private fun await(found: () -> Boolean) = compose.waitUntil(30_000) { runCatching(found).getOrDefault(false) }
    private fun editorButton(label: String) = compose.onNode(hasContentDescription(label) and hasClickAction(), useUnmergedTree = true)
    private fun keyInPanel() = (compose.activity.application as NelkanoApplication).extensions().panel.value
        ?.model?.get("nodes")?.jsonArray?.map { it.jsonObject }?.firstOrNull { it["id"]?.jsonPrimitive?.content == "key-0" }
    private fun bounds(tag: String) = compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot

    @Test
    fun controlMovedInTheEditorIsWhereThePlayerDrawsItInTheNextGame() {
        tab("Inicio").performClick() // enters touch mode
        tab("Ajustes").performClick()
        await { compose.onAllNodes(hasText("Editor de controles")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Editor de controles").performScrollTo().performClick()
        await { editorButton("CHIP-8").fetchSemanticsNode() != null }
        editorButton("CHIP-8").performScrollTo().performClick()
        // The keypad's 0 is laid out once the module knows the canvas (the editor's first "resize"); it is dragged to the
        // canvas's left edge, clear of the other keys, and the layout saved once the module has placed it there.
        val key = compose.onNodeWithContentDescription("0", useUnmergedTree = true)
        await { key.fetchSemanticsNode().boundsInRoot.left > 50 }
        key.performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(-60f, 0f)) }
            up()
        }
        await { keyInPanel()!!.getValue("value").jsonObject.getValue("x").jsonPrimitive.float < 0.2f }
        editorButton("Guardar").performClick()
        await { keyInPanel() == null }
        // A CHIP-8 game picked on the library page and played: its 0 key now sits left of the keypad's first column.
        tab("Biblioteca").performClick()
        compose.onAllNodes(hasText("Importar juegos") or hasContentDescription("Importar juegos"))[0].performClick()
        val game = TestDocuments.install(File(compose.activity.cacheDir, "picked"))("Loop.ch8", byteArrayOf(0x12, 0x00))
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(game))
        await { compose.onAllNodes(hasText("Loop")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Loop"))[0].performClick()
        await { compose.onAllNodes(hasText("Jugar")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Jugar").performClick()
        await { compose.onAllNodes(hasTestTag("player-control:key-0")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(bounds("player-control:key-0").right <= bounds("player-control:key-a").left)
    }
}

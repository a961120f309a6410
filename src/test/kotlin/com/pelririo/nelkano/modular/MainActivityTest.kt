/*
 * Drives MainActivity under Robolectric through Compose test APIs. The first test answers the
 * usage notice itself, because no notice rule is registered here, and then walks the bottom tabs.
 * The second checks that the notice appears on a fresh start, stores a "share" answer, shows it as
 * the Ajustes switch, and does not ask again.
 */
package com.pelririo.nelkano.modular

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelririo.nelkano.platform.android.androidUsageStatistics
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts on the home page and the bottom navigation moves between the main pages (a missing image fails a page). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Requiring selectability picks the bottom tab itself rather than another node with the same
     * label.
     */
    private fun tab(title: String) = compose.onNode(hasText(title) and isSelectable())

    @Test
    fun startsOnHomeAndMovesBetweenPages() {
        // before() is called directly, with no rule, so the notice is dismissed with "No
        // compartir" before any tab is touched.
        UsageNoticeAnswer(compose).before()
        tab("Inicio").assertIsSelected()
        // Robolectric starts the window outside touch mode and its first tap only enters it (a
        // phone used by touch is already there), so the selected tab takes that first tap.
        tab("Inicio").performClick()
        // The loop ends back on Inicio, so returning to the first page is checked as well.
        for (page in listOf("Biblioteca", "Comunidad", "Galería", "Ajustes", "Inicio")) {
            tab(page).performClick()
            tab(page).assertIsSelected()
        }
    }

    /** A fresh start asks about usage statistics once; sharing them turns on the Ajustes switch. */
    @Test
    fun usageStatisticsNoticeIsAskedOnceAndSetsTheSwitch() {
        // With no notice rule, a fresh start still shows the notice at this point.
        compose.onNodeWithText("¿Nos ayudas a mejorar Nelkano?").assertExists()
        UsageNoticeAnswer(compose, share = true).before()
        tab("Inicio").performClick()
        tab("Ajustes").performClick()
        // onNode requires exactly one toggleable node, so a second switch on the Ajustes page
        // would fail this line.
        compose.onNode(isToggleable()).performScrollTo().assertIsOn()
        // Neither the activity started again nor the next start (which reads the stored choice) asks again.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("¿Nos ayudas a mejorar Nelkano?").assertDoesNotExist()
        // A newly built usage-statistics object reads the stored choice, which shows that the
        // answer was saved and not only held in memory.
        assertEquals(true, androidUsageStatistics(compose.activity, "http://127.0.0.1/", "usage_statistics").state.value.allowed)
    }
}

package com.pelririo.nelkano.modular

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts on the home page and the bottom navigation moves between the main pages (a missing image fails a page). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHomeAndMovesBetweenPages() {
        fun tab(title: String) = compose.onNode(hasText(title) and isSelectable())
        tab("Inicio").assertIsSelected()
        // Robolectric starts the window outside touch mode and its first tap only enters it (a
        // phone used by touch is already there), so the selected tab takes that first tap.
        tab("Inicio").performClick()
        for (page in listOf("Biblioteca", "Comunidad", "Galería", "Ajustes", "Inicio")) {
            tab(page).performClick()
            tab(page).assertIsSelected()
        }
    }
}

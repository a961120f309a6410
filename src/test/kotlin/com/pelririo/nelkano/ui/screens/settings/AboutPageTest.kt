package com.pelririo.nelkano.ui.screens.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelririo.nelkano.ui.theme.NelkanoTheme
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings page opens the about page, which lists the bundled third-party licences and shows their texts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AboutPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun showSettings() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            NelkanoTheme { SettingsScreen() }
        }
    }

    @Test
    fun aboutPageShowsBundledLicenceTexts() {
        compose.onNodeWithText("Acerca de Nelkano").performScrollTo().performClick()
        compose.onNodeWithText("Licencias de terceros").performClick()
        compose.onNodeWithText("OkHttp").performScrollTo().performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("Apache License", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }
}

package com.pelririo.nelkano.ui.screens.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.pelririo.nelkano.platform.android.androidUsageStatistics
import com.pelririo.nelkano.ui.theme.NelkanoTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings page's usage-statistics row hands the user's choice to UsageStatistics, which keeps it across a restart. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UsageStatisticsChoiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val endpoint = "http://127.0.0.1:9/usage"

    @Test
    fun settingsChoiceReachesUsageStatistics() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val statistics = androidUsageStatistics(context, endpoint, "usage_statistics")
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            NelkanoTheme {
                // As MainActivity joins them: the state is collected and the choice goes to choose.
                SettingsScreen(usageState = statistics.state.collectAsState().value, onUsageStatisticsChoice = statistics::choose)
            }
        }
        compose.onNodeWithText("Estadísticas de uso").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(true, statistics.state.value.allowed)
        assertEquals(true, androidUsageStatistics(context, endpoint, "usage_statistics").state.value.allowed)

        compose.onNodeWithText("Estadísticas de uso").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(false, statistics.state.value.allowed)
        assertEquals(false, androidUsageStatistics(context, endpoint, "usage_statistics").state.value.allowed)
    }
}

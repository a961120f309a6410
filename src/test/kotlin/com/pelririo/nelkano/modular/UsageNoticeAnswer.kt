package com.pelririo.nelkano.modular

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.rules.ExternalResource

/**
 * Answers the usage-statistics notice that a fresh start shows: "No compartir", or "Compartir estadísticas" with
 * [share]. As a rule ordered inside the one that starts MainActivity, it answers before each test.
 */
class UsageNoticeAnswer(private val compose: ComposeTestRule, private val share: Boolean = false) : ExternalResource() {
    public override fun before() {
        compose.onNodeWithText(if (share) "Compartir estadísticas" else "No compartir").performClick()
    }
}

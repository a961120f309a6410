/*
 * A JUnit rule that closes the start-up usage notice through its click semantics action, before
 * the test body runs.
 */
package com.pelririo.nelkano.modular

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.rules.ExternalResource

/**
 * Answers the usage-statistics notice that a fresh start shows: "No compartir", or "Compartir estadísticas" with
 * [share]. As a rule ordered inside the one that starts MainActivity, it answers before each test. The button's click
 * action is run without a touch, so the window stays outside touch mode as the tests expect of a fresh start.
 */
class UsageNoticeAnswer(private val compose: ComposeTestRule, private val share: Boolean = false) : ExternalResource() {
    /**
     * Made public so tests without the rule, such as MainActivityTest, can call it directly.
     */
    public override fun before() {
        // performSemanticsAction fails if the button text is absent, so the notice must be on
        // screen when this runs.
        compose.onNodeWithText(if (share) "Compartir estadísticas" else "No compartir").performSemanticsAction(SemanticsActions.OnClick)
        // Waiting for idle makes sure the notice is gone before the test body starts.
        compose.waitForIdle()
    }
}

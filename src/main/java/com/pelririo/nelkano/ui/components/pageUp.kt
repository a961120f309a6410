/*
 * Animates scrolling back by 80% of the viewport; the negative delta moves toward the start.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

internal suspend fun pageUp(bodyScroll: ScrollState) {
    bodyScroll.animateScrollBy(-bodyScroll.viewportSize * 0.8f)
}

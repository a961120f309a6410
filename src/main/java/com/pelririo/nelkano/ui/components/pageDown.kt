/*
 * Animates scrolling forward by 80% of the viewport, so a 1000 px viewport moves 800 px.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

internal suspend fun pageDown(bodyScroll: ScrollState) {
    bodyScroll.animateScrollBy(bodyScroll.viewportSize * 0.8f)
}

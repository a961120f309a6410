package com.pelririo.nelkano.ui.navigation

import androidx.compose.ui.geometry.Rect

/**
 * Reported bounds keyed by opaque tokens.
 */
internal class SwipeExclusions {
    /**
     * Reporting again under an equal token replaces the earlier bounds.
     */
    val bounds: MutableMap<Any, Rect> = mutableMapOf()
}

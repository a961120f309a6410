/*
 * Jumps the body scroll to offset zero immediately, without any animation.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToStart(bodyScroll: ScrollState) {
    bodyScroll.scrollTo(0)
}

/*
 * These dialog settings let the chat window size itself past the platform default width and draw
 * behind the system bars.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.ui.window.DialogProperties

internal fun moduleChatWindowProperties(): DialogProperties =
    DialogProperties(
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false,
    )

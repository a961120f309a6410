/*
 * Gives a close button body that draws plain Material3 Text tinted with performanceAccent, not a
 * localized label.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val performanceDetailCloseButtonContent: @Composable RowScope.() -> Unit = {
                Text("Cerrar", color = performanceAccent)
            }

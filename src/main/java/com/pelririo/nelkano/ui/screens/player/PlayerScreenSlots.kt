/*
 * Collects slot lambdas for the player screen: an empty surface renderer plus the title and
 * accept-button contents of an error dialog.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.ui.components.LocalizedText

/**
 * Discards its surface reference and modifier, so nothing is composed for the surface.
 */
internal val playerEmptySurface: @Composable (SurfaceReference, Modifier) -> Unit = {  _: SurfaceReference, _: Modifier ->
}

/**
 * Uses a RowScope receiver to match button content slots, and shows a single localized label.
 */
internal val errorDialogAcceptButtonContent: @Composable RowScope.() -> Unit = {
                LocalizedText(
                    "Aceptar"
                )
            }

/**
 * Has no receiver, unlike the button content, so it fits a plain composable title slot.
 */
internal val errorDialogTitleContent: @Composable () -> Unit = {
                LocalizedText(
                    "Error"
                )
            }

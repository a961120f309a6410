/*
 * Holds two RowScope lambdas that serve as button bodies for disk actions, each showing a single
 * localized label with default text styling.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.pelririo.nelkano.ui.components.LocalizedText

internal val ejectDiskButtonContent: @Composable RowScope.() -> Unit = {
            LocalizedText(
                "Expulsar disco"
            )
        }

/**
 * Kept separate from the eject content so each button can be given its own label.
 */
internal val chooseDiskFileButtonContent: @Composable RowScope.() -> Unit = {
            LocalizedText(
                "Seleccionar otro archivo de disco"
            )
        }

package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// empty content
internal val emptyRowContent: @Composable RowScope.() -> Unit = {

}

// empty click content
internal val emptyClickContent: @Composable (() -> Unit) -> Unit = {

}

// label of the system picker
internal val selectSystemLabel: @Composable () -> Unit = {
    LocalizedText("Elegir sistema")
}

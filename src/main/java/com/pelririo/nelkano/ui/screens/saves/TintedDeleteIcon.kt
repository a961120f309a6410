/*
 * Composable function object that draws the delete icon with a tint supplied on each call, while
 * the icon size is fixed when the object is built.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_delete

private class TintedDeleteIcon(
    private val imagesTab: Boolean,
) : @Composable (Color) -> Unit {
    @Composable
    override fun invoke(tint: Color) {
        InterfaceIcon(
            resource = Res.drawable.ui_delete,
            label = null,
            modifier = Modifier.size(if (imagesTab) 13.dp else 16.dp),
            tint = tint,
        )
    }
}

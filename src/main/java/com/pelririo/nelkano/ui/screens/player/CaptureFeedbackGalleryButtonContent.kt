/*
 * Supplies a button body as a RowScope lambda, so the caller's Row places a bold 12 sp localized
 * label before a chevron icon.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_chevron
import com.pelririo.nelkano.ui.theme.NelkanoColors

/**
 * The null content description marks the chevron as decorative, so accessibility services read
 * only the label; the icon's 15 dp size and primary tint are fixed here.
 */
internal val captureFeedbackGalleryButtonContent: @Composable RowScope.() -> Unit = {
            LocalizedText(
                "Ver en Galer\u00eda",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            InterfaceIcon(
                Res.drawable.ui_chevron,
                null,
                modifier = Modifier.size(15.dp),
                tint = NelkanoColors.primary
            )
        }

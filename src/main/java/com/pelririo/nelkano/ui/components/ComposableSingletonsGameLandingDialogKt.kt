/*
 * Supplies three fixed pieces of composable content, each kept as a stored lambda so the same
 * instance can fill a dialog slot: a back icon for a row slot, a bold 18 sp rename title, and a
 * row for when there are no saved games. None of them reads state, so each one draws the same on
 * every call.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_back
import com.pelririo.nelkano.ui.resources.ui_save
import com.pelririo.nelkano.ui.theme.NelkanoColors

/**
 * Each value is created once, on first use of the object. Each lambda's receiver type matches the
 * slot it fills.
 */
internal object `ComposableSingletons$GameLandingDialogKt` {
    // Back icon shown inside the back button
    internal val `lambda$-2114857550`: @Composable RowScope.() -> Unit = {
        InterfaceIcon(
            Res.drawable.ui_back,
            null,
            Modifier.size(14.dp),
            NelkanoColors.primary,
        )
    }

    // Title of the rename dialog
    internal val `lambda$847051692`: @Composable () -> Unit = {
        LocalizedText(text = "Cambiar nombre", fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.sp)
    }

    // Placeholder row shown when the game has no saved games
    internal val `lambda$86000613`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.heightIn(min = 33.dp).padding(8.dp, 5.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // It has the same 14 dp size and primary tint as the back icon. spacedBy keeps it 8 dp
            // from the text.
            InterfaceIcon(Res.drawable.ui_save, null, Modifier.size(14.dp), NelkanoColors.primary)
            // The text is 11 sp and muted, with a 15 sp line height. The row's 33 dp minimum
            // height holds even when the text fits on one line.
            LocalizedText(
                text = "No hay partidas guardadas para este juego.",
                color = NelkanoColors.muted,
                fontSize = 11.sp,
                letterSpacing = 0.sp,
                lineHeight = 15.sp,
            )
        }
    }
}

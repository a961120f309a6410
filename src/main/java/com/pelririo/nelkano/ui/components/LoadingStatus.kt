/*
 * Draws a rounded status pill with a small indeterminate spinner beside a line of text naming an
 * ongoing operation. When a name is given, the text also shows the item being acted on.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.ui.theme.NelkanoColors

@Composable
fun LoadingStatus(
    operation: String,
    name: String?,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here: the first padding adds a margin outside the rounded background,
    // and the second padding spaces the content inside it.
    Row(
        modifier = modifier
            .padding(horizontal = 24.dp, vertical = 20.dp)
            .background(NelkanoColors.surface, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .semantics {
                // Polite means accessibility services announce text changes once current speech
                // finishes, without interrupting it.
                liveRegion = LiveRegionMode.Polite
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = NelkanoColors.primary,
            strokeWidth = 2.dp
        )
        // A null name gives the operation text followed by "…". For example, name "a.txt" gives
        // the operation text followed by ": a.txt". Longer text wraps to at most two lines, then
        // ends in an ellipsis.
        Text(
            text = localized(operation) + if (name == null) "…" else ": ${name}",
            color = NelkanoColors.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

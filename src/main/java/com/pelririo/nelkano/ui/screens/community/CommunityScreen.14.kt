package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.PreviewAwareDialog
import com.pelririo.nelkano.ui.components.gamepadVerticalScroll
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_close
import com.pelririo.nelkano.ui.theme.NelkanoColors
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast

@Composable
fun CommunityModal(
    title: String,
    close: () -> Unit,
    scroll: ScrollState = rememberScrollState(),
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    body: @Composable ColumnScope.() -> Unit,
) {
    // Platform default width is turned off so the card can fill the screen up to 540dp instead of
    // the narrower dialog width.
    PreviewAwareDialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Bottom alignment anchors the card just above the button allowance; any unused height is
        // left at the top.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Keeps the card clear of a floating button: at most 54dp, or 12% of the height on
            // short screens. At 400dp tall this is 48dp.
            val fabAllowance = minOf(54.dp, maxHeight * 0.12f)
            // Subtracts the button allowance plus a 26dp top margin, but never goes below 66dp so
            // the header row stays visible. At 800dp tall this gives 800 - 54 - 26 = 720dp.
            val maxCardHeight = (maxHeight - fabAllowance - 26.dp).coerceAtLeast(66.dp)
            Column(
                modifier =
                    Modifier
                        .padding(start = 8.dp, end = 8.dp, bottom = fabAllowance)
                        .widthIn(max = 540.dp)
                        .fillMaxWidth()
                        .heightIn(max = maxCardHeight)
                        .communityCard(radius = 15.dp, color = NelkanoColors.surfaceSoft),
            ) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp, top = 8.dp, end = 9.dp, bottom = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LocalizedText(
                        title,
                        modifier = Modifier.weight(1f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    CommunityIconButton("Cerrar", Res.drawable.ui_close, close)
                }
                HorizontalDivider(color = NelkanoColors.border)
                // weight with fill = false lets the body shrink to its content but take only the
                // space left after the header and footer, so long bodies scroll and the footer
                // stays on screen.
                Column(
                    modifier =
                        Modifier
                            .weight(1f, fill = false)
                            .fillMaxWidth()
                            .gamepadVerticalScroll(scroll)
                            .padding(horizontal = 11.dp, vertical = 9.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    body()
                }
                // The footer is drawn outside the scrolling body, so it is always visible.
                footer?.invoke(this)
            }
        }
    }
}

/*
 * Shows a short confirmation over the player area each time the capture revision rises. A white
 * flash fades across the whole parent box, and a banner at top center says the capture was saved,
 * with an optional button to view it. The revision, visibility and flash are all remembered per
 * session, so switching sessions resets them. A launched effect reruns on every session or
 * revision change and runs flash, wait, then hide, in that order. Nothing is drawn while input is
 * blocked.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.ui.components.GamepadTextButton
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_check
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import com.pelririo.nelkano.ui.theme.mixSurface

import kotlinx.coroutines.delay

@Composable
fun BoxScope.PlayerCaptureFeedback(
    session: SessionReference,
    revision: Long,
    inputBlocked: Boolean,
    onViewCapture: (() -> Unit)?,
) {
    // Starts at the current revision, so the first composition of a session shows nothing. For
    // example, entering at 4 and then seeing 5 triggers once, while 4 again or 3 is ignored.
    var seenRevision by remember(session) { mutableLongStateOf(revision) }
    var visible by remember(session) { mutableStateOf(false) }
    val flash = remember(session) { Animatable(0f) }
    LaunchedEffect(session, revision) {
        // If the revision changes during the wait, the running effect is cancelled and restarted,
        // so a new capture restarts both the flash and the timer.
        if (revision <= seenRevision) return@LaunchedEffect
        seenRevision = revision
        visible = true
        // Jumps to 18% white, then fades to zero over 180 ms. The value is read inside drawBehind,
        // so each frame only redraws.
        flash.snapTo(0.18f)
        flash.animateTo(0f, tween(180))
        // Waits 900 ms when there is no view action, or 5 seconds when the button gives the user
        // something to press.
        delay(if (onViewCapture == null) 900 else 5_000)
        visible = false
    }

    // The timer keeps running while input is blocked, so the banner may already have expired when
    // input unblocks.
    if (visible && !inputBlocked) {
        Box(
            Modifier
                .matchParentSize()
                .drawBehind { drawRect(Color.White.copy(alpha = flash.value)) },
        )
        val shape = SkinShape(10.dp)
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = 8.dp, vertical = 8.dp)
                .widthIn(max = 420.dp)
                .background(mixSurface(NelkanoColors.surface, NelkanoColors.surfaceSoft, 0.66f), shape)
                .border(1.dp, NelkanoColors.border, shape)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                Modifier.size(26.dp).background(NelkanoColors.primarySoft, SkinShape(13.dp)),
                contentAlignment = Alignment.Center,
            ) { InterfaceIcon(Res.drawable.ui_check, null, Modifier.size(15.dp), NelkanoColors.text) }
            LocalizedText(
                "Captura guardada",
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = NelkanoColors.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            if (onViewCapture != null) {
                // Hiding before the callback removes the banner at once. The still-pending timer
                // later sets the same false value.
                GamepadTextButton(onClick = {
                    visible = false
                    onViewCapture()
                }, contentPadding = PaddingValues(horizontal = 4.dp)) { LocalizedText("Ver") }
            }
        }
    }
}

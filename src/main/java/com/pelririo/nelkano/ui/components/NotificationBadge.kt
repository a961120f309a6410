/*
 * Draws a red circular badge with a pending count and a wrapper that overlays it on the top-end
 * corner of any content. NotificationBadgeBox composes the content first, then places the badge
 * over it. A static composition local also supplies SocialNotificationCounts to the UI tree.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a static local, changing the provided value recomposes the whole providing subtree. The
 * default comes from the no-argument constructor.
 */
val LocalSocialNotificationCounts =
    staticCompositionLocalOf { SocialNotificationCounts() }

/**
 * Both properties would otherwise compile to a JVM getter named getLocalSocialNotificationCounts,
 * so this getter needs its own name.
 */
@get:JvmName("localSocialNotificationCountsAlias")
val localSocialNotificationCounts get() = LocalSocialNotificationCounts

@Composable
fun NotificationBadge(
    count: Int,
    modifier: Modifier = Modifier,
) {
    // A zero or negative count draws nothing, so callers need no guard.
    if (count <= 0) return

    Box(
        modifier = modifier
            .heightIn(min = 17.dp)
            .widthIn(min = 17.dp)
            .background(Color(0xFFB91C36), CircleShape)
            .padding(horizontal = 4.dp, vertical = 1.dp)
            .clearAndSetSemantics {
                // This replaces the Text's semantics, so 150 is announced in full while "99+" is
                // shown.
                contentDescription = "$count notificaciones pendientes"
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (count > 99) "99+" else count.toString(),
            color = Color.White,
            fontSize = 10.sp,
            lineHeight = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.sp,
            maxLines = 1,
        )
    }
}

@Composable
fun NotificationBadgeBox(
    count: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier,
        propagateMinConstraints = true,
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        if (count > 0) {
            // matchParentSize keeps the overlay out of the wrapper's measurement, so the badge
            // never enlarges it. The offset moves the badge 2dp right and 3dp up.
            Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
                NotificationBadge(
                    count = count,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 2.dp, y = (-3).dp),
                )
            }
        }
    }
}

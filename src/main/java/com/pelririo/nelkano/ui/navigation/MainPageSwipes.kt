/*
 * Detects mostly horizontal single-finger swipes over composable content and turns them into page
 * steps, while marked child areas can opt out. The host shares one exclusions object with its
 * children through a composition local. Each child using the exclusion modifier records its
 * root-space bounds under its own key, and removes them when disposed. When a gesture starts, the
 * host adds its own root origin to the touch position and tests the result against those bounds.
 */
package com.pelririo.nelkano.ui.navigation

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * The default is null, so the exclusion modifier used outside a host does nothing because of its
 * safe calls.
 */
private val LocalSwipeExclusions = staticCompositionLocalOf<SwipeExclusions?> { null }

/**
 * Hosts the main pages and calls [onPage] with +1 or -1 after a mostly horizontal single-finger
 * swipe. Gestures that start inside an area marked with [excludeMainPageSwipe] are ignored.
 */
@Composable
fun MainPageSwipeHost(
    enabled: Boolean,
    onPage: (Int) -> Unit,
    content: @Composable () -> Unit,
) {
    val exclusions = remember { SwipeExclusions() }
    val currentOnPage by rememberUpdatedState(onPage)
    // Pointer positions are local to the Box, while exclusion bounds are in root space, so this
    // top-left offset bridges the two.
    var originInRoot by remember { mutableStateOf(Offset.Zero) }

    CompositionLocalProvider(LocalSwipeExclusions provides exclusions) {
        Box(
            Modifier
                .onGloballyPositioned { originInRoot = it.boundsInRoot().topLeft }
                .pointerInput(enabled, exclusions) {
                    if (!enabled) return@pointerInput
                    val threshold = 72.dp.toPx()
                    awaitEachGesture {
                        // Using the Final pass and accepting consumed downs means the host still
                        // sees swipes that children have already handled.
                        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
                        val start = down.position
                        var suppressed = exclusions.bounds.values
                            .any { it.contains(start + originInRoot) }
                        var end = start
                        do {
                            val event = awaitPointerEvent(pass = PointerEventPass.Final)
                            // Once a second pointer shows up, the whole gesture stays suppressed,
                            // even after that pointer lifts.
                            if (event.changes.size != 1) suppressed = true
                            // The gesture ends as soon as the first pointer is gone from the event.
                            end = (event.changes.firstOrNull { it.id == down.id } ?: break).position
                        } while (event.changes.any { it.pressed })
                        val delta = end - start
                        // For example, at density 2 the threshold is 144 px, and a delta of (-200,
                        // 100) passes because 200 is at least 160, so onPage gets 1.
                        if (!suppressed &&
                            abs(delta.x) >= threshold &&
                            abs(delta.x) >= abs(delta.y) * 1.6f
                        ) currentOnPage(if (delta.x < 0) 1 else -1)
                    }
                },
        ) {
            content()
        }
    }
}

fun Modifier.excludeMainPageSwipe(): Modifier = composed {
    val exclusions = LocalSwipeExclusions.current
    // Each modifier instance gets a distinct key, so several excluded areas can coexist in the
    // map.
    val owner = remember { Any() }
    DisposableEffect(exclusions) {
        onDispose { exclusions?.bounds?.remove(owner) }
    }
    onGloballyPositioned { exclusions?.bounds?.put(owner, it.boundsInRoot()) }
}

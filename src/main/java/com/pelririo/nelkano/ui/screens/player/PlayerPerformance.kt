/*
 * Computes where the performance bar and the video rectangle go, and draws a bar of frame rate,
 * playback speed and device readings that can open a detail panel. playerPerformanceLayout takes
 * the video rectangle and a control position and returns the bar rectangle. It also returns the
 * video rectangle, which is moved and fitted only when the bar would cover it.
 * PlayerPerformanceOverlay reads a source from LocalPlayerPerformanceSource and runs coroutine
 * effects that poll or observe frames, device load, per-core CPU use and core performance into
 * Compose state. It then passes the formatted values to PlayerPerformanceBar, which fits and draws
 * the labels on a Canvas.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelririo.nelkano.domain.CorePerformance
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.ui.theme.SkinShape

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Defaults to null. Without a provider, the overlay shows only frame timing and speed, and reports
 * the core detail as unsupported.
 */
internal val LocalPlayerPerformanceSource = staticCompositionLocalOf<PlayerPerformanceSource?> { null }

/**
 * Rectangles are IntArrays of left, top, right and bottom in pixels. screen is the video area.
 * Example: an 800x450 video at top 20 in a 1000x700 landscape area, with density 2, scale 1 and
 * the default position, gets a bar 1000 wide and 52 high. Its top of −32 is clamped to 0, so the
 * bar covers the video's top rows. The video keeps its size and moves down to top 52.
 */
internal fun playerPerformanceLayout(
    screen: IntArray,
    position: ControlPosition,
    widthPx: Int,
    heightPx: Int,
    density: Float,
    portrait: Boolean,
): PlayerPerformanceLayout {
    // The bar is at least as wide as the video and at least its base width of 320 dp in portrait
    // or 650 dp in landscape, times scale. It is never wider than the area.
    val barWidth = minOf(
        widthPx,
        maxOf(
            screen[2] - screen[0],
            ((if (portrait) 320 else 650) * density * position.scale).roundToInt(),
        ),
    )
    // The base height is 44 dp in portrait or 26 dp in landscape, scaled, then kept between 1 px
    // and one pixel less than the area's height.
    val barHeight = ((if (portrait) 44 else 26) * density * position.scale)
        .roundToInt()
        .coerceIn(1, (heightPx - 1).coerceAtLeast(1))
    // Only the exact position (0.5, 0.115), within a float tolerance, counts as default. It
    // centers the bar on the video and sets it right above the video's top, instead of reading
    // position as fractions of the area.
    val defaultPosition = abs(position.x - 0.5f) < 1e-6f && abs(position.y - 0.115f) < 1e-6f
    val screenCenterX = (screen[0] + screen[2]) / 2f
    val anchorX = if (defaultPosition) screenCenterX else position.x * widthPx
    // Centered on the anchor, then pushed back inside the area horizontally.
    val left = (anchorX - barWidth / 2f).roundToInt().coerceIn(0, widthPx - barWidth)
    // A custom y is the bar's center as a fraction of the area height. Either way the top is
    // clamped so the whole bar stays inside.
    val barTop = (
        if (defaultPosition) screen[1] - barHeight
        else (position.y * heightPx - barHeight / 2f).roundToInt()
    ).coerceIn(0, heightPx - barHeight)
    val barBottom = barTop + barHeight
    val bar = intArrayOf(left, barTop, left + barWidth, barBottom)
    // The comparisons are strict. A bar that only touches the video's edge, as an unclamped
    // default bar does, counts as no overlap.
    val overlapsVideo = screen[0] < left + barWidth &&
        left < screen[2] &&
        screen[1] < barBottom &&
        barTop < screen[3]
    // Without overlap, the incoming video array is returned as it is.
    if (!overlapsVideo || heightPx == 1) {
        return PlayerPerformanceLayout(screen, bar)
    }
    // The video is fitted into the free band below the bar, or above it when that side has more room.
    var freeTop = barBottom
    var freeBottom = heightPx
    // Only a user-placed bar can send the video above it. The default bar always leaves the video
    // below.
    if (!defaultPosition && heightPx - barBottom < barTop) {
        freeTop = 0
        freeBottom = barTop
    }
    // The video's height is at least 1 so the width ratio never divides by zero. The fitted height
    // is the smaller of it and the free band, so the video is never enlarged.
    val availableHeight = (screen[3] - screen[1]).coerceAtLeast(1)
    val detailHeight = minOf(
        availableHeight,
        freeBottom - freeTop,
    )
    // Width shrinks by the same factor as height to keep the aspect ratio. For example, 800x450
    // fitted into a 300 px band gives 533x300, still centered on the old video center.
    val detailWidth = ((screen[2] - screen[0]).toFloat() * detailHeight / availableHeight)
        .roundToInt()
        .coerceAtLeast(1)
    val detailLeft = (screenCenterX - detailWidth / 2f).roundToInt()
    // Keeps the video's own top when it fits inside the band, otherwise snaps it to the nearest
    // band edge. The range is valid because the fitted height never exceeds the band.
    val detailTop = screen[1].coerceIn(
        freeTop,
        freeBottom - detailHeight,
    )
    return PlayerPerformanceLayout(
        intArrayOf(
            detailLeft,
            detailTop,
            detailLeft + detailWidth,
            detailTop + detailHeight,
        ),
        bar,
    )
}

@Composable
internal fun PlayerPerformanceOverlay(
    session: SessionReference,
    paused: Boolean,
    fallbackSpeed: Double?,
    surface: SurfaceReference?,
    times: PlayerFrameTimes,
    portrait: Boolean,
    scale: Float,
    modifier: Modifier,
    detailsModifier: Modifier,
    detailsAlignment: Alignment,
    interactive: Boolean,
) {
    val source = LocalPlayerPerformanceSource.current
    val speedState = LocalPlayerSpeedState.current
    // Speed is counted in tenths. It is null while paused. Otherwise it comes from the shared
    // speed state when that belongs to this session, or else from fallbackSpeed if finite and
    // non-negative, e.g. 99.94 → 999, shown as "99,9 %".
    val speedTenths = if (paused) {
        null
    } else {
        val speed = speedState?.value
        if (speed != null && speed.session == session) {
            speed.tenths
        } else {
            fallbackSpeed
                ?.takeIf { it.isFinite() && it >= 0.0 }
                ?.let { (it * 10.0).roundToLong() }
        }
    }
    // Each state is keyed so that a change of session, source, surface or timing object drops the
    // old value back to null instead of showing stale readings.
    val frames = remember(times) { mutableStateOf<Int?>(null) }
    val hardware = remember(session, source) { mutableStateOf<PlayerDevicePerformance?>(null) }
    // Survives recomposition but resets to collapsed for a new session. The panel shows only while
    // interactive is also true.
    val detailExpanded = remember(session) { mutableStateOf(false) }
    val detailVisible = detailExpanded.value && interactive
    val surfaceId = surface?.id
    val detail = remember(session, source, surfaceId, detailVisible, paused) { mutableStateOf<CorePerformance?>(null) }
    val detailSupported = remember(session, source, surfaceId, detailVisible, paused) { mutableStateOf<Boolean?>(null) }
    val cpuCores = remember(source) { source?.observeCpuCoreUsage() }
    // null means there is no per-core source. An empty map means a source exists but no sample has
    // arrived yet; the map is reset to empty whenever the panel opens or closes.
    val cpuUsage = remember(cpuCores, detailVisible) {
        mutableStateOf(if (cpuCores == null) null else emptyMap<Int, Int>())
    }
    // Restarts when the timing object, source, surface or pause state changes. Cancellation runs
    // the finally block, which removes the observer and closes the channel.
    LaunchedEffect(times, source, surfaceId, paused) {
        frames.value = null
        if (paused) return@LaunchedEffect
        coroutineScope {
            // Frame timestamps pass from the observer callback through a 144-slot buffer to a
            // consumer coroutine. trySend drops timestamps when the buffer is full rather than
            // block the callback.
            val samples = Channel<Long>(144)
            val removeVideo = if (surface == null || source == null) {
                null
            } else {
                source.observeSurface(surface) { samples.trySend(times.nanos()) }
            }
            if (removeVideo != null) {
                // Timestamps are recorded only when an observer was registered. Without one, the
                // loop below still publishes times.fps() every 500 ms.
                launch { for (frame in samples) times.record(frame) }
            }
            try {
                while (true) {
                    frames.value = times.fps()
                    delay(500)
                }
            } finally {
                removeVideo?.invoke()
                samples.close()
            }
        }
    }
    // Polls device readings once a second for as long as the session and source stay the same.
    LaunchedEffect(session, source) {
        if (source == null) return@LaunchedEffect
        while (true) {
            hardware.value = source.device()
            delay(1_000)
        }
    }
    // Collects per-core usage only while the panel is visible. Closing the panel cancels the
    // collection.
    LaunchedEffect(cpuCores, detailVisible) {
        val samples = cpuCores ?: return@LaunchedEffect
        if (detailVisible) samples.collect { cpuUsage.value = it }
    }
    LaunchedEffect(session, source, surfaceId, detailVisible, paused) {
        if (!detailVisible || paused) return@LaunchedEffect
        // The channel is conflated, so only the newest core reading is kept and the loop never
        // works through a backlog.
        val samples = Channel<CorePerformance?>(Channel.CONFLATED)
        val removePerformance = if (surface == null || source == null) null else {
            source.observeCorePerformance(surface) { samples.trySend(it) }
        }
        // false marks the panel as unsupported when there is no surface or source, or when
        // registration gives no remover.
        detailSupported.value = removePerformance != null
        if (removePerformance == null) {
            samples.close()
            return@LaunchedEffect
        }
        try {
            while (true) {
                // If no reading arrives within 3.5 s, the detail becomes null, which clears stale
                // numbers.
                detail.value = withTimeoutOrNull(3_500) { samples.receive() }
            }
        } finally {
            removePerformance()
            samples.close()
        }
    }
    // Tenths are printed with a comma, e.g. 1005 → "100,5 %". When interactive, clicking the bar
    // toggles the panel.
    PlayerPerformanceBar(
        fps = frames.value?.takeUnless { paused },
        speed = speedTenths?.let { "${it / 10},${it % 10} %" } ?: "—",
        device = hardware.value,
        portrait = portrait,
        scale = scale,
        modifier = modifier.clickable(
            enabled = interactive,
            onClickLabel = if (detailVisible) {
                "Ocultar detalle de rendimiento"
            } else {
                "Ver detalle de rendimiento"
            },
            role = Role.Button,
        ) { detailExpanded.value = !detailExpanded.value },
        expanded = detailVisible,
    )
    // The panel sits in its own box, built from detailsModifier and aligned with detailsAlignment,
    // separate from the bar.
    if (detailVisible) {
        Box(detailsModifier, contentAlignment = Alignment.TopStart) {
            PlayerPerformanceDetail(
                performance = detail.value,
                supported = detailSupported.value,
                paused = paused,
                cpuCores = cpuUsage.value,
                modifier = Modifier.align(detailsAlignment),
                close = { detailExpanded.value = false },
            )
        }
    }
}

/**
 * Draws the readings as measured text on a Canvas, fitting every label into the bar's size, and
 * puts the same strings into one content description. A null expanded means no chevron and no
 * space reserved for it.
 */
@Composable
internal fun PlayerPerformanceBar(
    fps: Int?,
    speed: String,
    device: PlayerDevicePerformance?,
    portrait: Boolean,
    scale: Float,
    modifier: Modifier,
    expanded: Boolean? = null,
) {
    val fpsText = "${fps ?: "—"} FPS"
    val gpuText = "GPU ${device?.gpuPercent?.let { "$it %" } ?: "—"}"
    val cpuText = "CPU ${device?.cpuPercent?.let { "$it %" } ?: "—"}"
    val ramText = "RAM ${device?.memoryMb?.let { "$it MB" } ?: "—"}"
    // Temperature in tenths is printed with a comma and a true minus sign, e.g. −53 → "−5,3 °C".
    // The sign is removed first so the division and remainder stay positive.
    val batteryText = "batería ${device?.batteryTemperatureTenths?.let { value ->
        val absolute = kotlin.math.abs(value)
        (if (value < 0) "−" else "") + "${absolute / 10},${absolute % 10} °C"
    } ?: "—"}"
    val measurer = rememberTextMeasurer()
    val shape = SkinShape(7.dp)
    Canvas(modifier
        .background(performanceBackground, shape)
        .border(1.dp, performanceBorder, shape)
        .semantics {
            testTag = "player-performance"
            contentDescription = "$fpsText. Velocidad $speed. $gpuText. $cpuText. $ramText. $batteryText."
        }
    ) {
        // Side padding and chevron space are capped at fractions of the width, so a narrow bar
        // still keeps a content width of at least 1 px.
        val edge = 8.dp.toPx().coerceAtMost(size.width / 10f)
        val affordanceSpace = if (expanded == null) 0f else (12.dp.toPx()).coerceAtMost(size.width / 9f)
        val contentWidth = (size.width - edge * 2f - affordanceSpace).coerceAtLeast(1f)
        val spacingLimit = 6.dp.toPx()
        // Measures each label on one line. In the first row, the first label gets the accent color
        // and the first two labels are semi-bold.
        fun row(labels: List<String>, firstRow: Boolean, sizeScale: Float): List<TextLayoutResult> =
            labels.mapIndexed { index, label ->
                measurer.measure(
                    label,
                    TextStyle(
                        color = if (firstRow && index == 0) performanceAccent else performanceText,
                        fontSize = (12f * scale * sizeScale).sp,
                        fontWeight = if (firstRow && index <= 1) FontWeight.SemiBold else FontWeight.Medium,
                    ),
                    softWrap = false,
                    maxLines = 1,
                )
            }
        val leftRow = listOf(
            fpsText,
            if (portrait) "Velocidad $speed" else "Vel. $speed",
            gpuText,
        )
        val rightRow = listOf(cpuText, ramText, batteryText)
        // Portrait stacks two rows of three labels, and landscape uses one row of six. Each row
        // gets an equal share of the height.
        val rows = if (portrait) listOf(leftRow, rightRow) else listOf(leftRow + rightRow)
        val rowHeight = size.height / rows.size
        rows.forEachIndexed { rowIndex, labels ->
            val gaps = labels.size - 1
            val measured = row(labels, rowIndex == 0, 1f)
            val textWidth = measured.sumOf { it.size.width }
            // The preferred gap, at most 6 dp, is reserved only when checking fit. The drawn gap
            // is whatever width is left over.
            val preferredGap = minOf(spacingLimit, contentWidth / (labels.size * 8))
            // Shrink the text when it does not fit the row's width or height.
            val widthScale = (contentWidth - preferredGap * gaps) / textWidth.coerceAtLeast(1)
            val heightScale = 0.9f * rowHeight / measured.maxOf { it.size.height }.coerceAtLeast(1)
            val spaceScale = minOf(1f, minOf(widthScale, heightScale))
            // Remeasures at the smaller of the width and height scales, but no smaller than 0.2.
            // For example, 330 px of text in 300 px with two 12 px gaps gives (300 − 24) / 330 ≈
            // 0.84.
            val visible = if (spaceScale < 1f) row(labels, rowIndex == 0, spaceScale.coerceAtLeast(0.2f)) else measured
            val actualWidth = visible.sumOf { it.size.width }
            // Leftover width is split evenly between labels so the row spans the content width.
            // The gap is kept at zero or more when text still overflows at the smallest scale.
            val actualGap = ((contentWidth - actualWidth) / gaps).coerceAtLeast(0f)
            var x = edge
            val top = rowIndex * rowHeight
            visible.forEach { layout ->
                drawText(layout, topLeft = Offset(x, top + (rowHeight - layout.size.height) * .5f))
                x += layout.size.width + actualGap
            }
        }
        if (expanded != null) {
            val right = size.width - edge - affordanceSpace / 2f
            val middle = size.height / 2f
            val arrow = (affordanceSpace / 3f).coerceAtMost(size.height / 4f)
            // When expanded, the tip sits above the arms so the chevron points up; when collapsed,
            // it points down.
            val directionOffset = if (expanded) -arrow / 2f else arrow / 2f
            val tip = Offset(right, middle + directionOffset)
            drawLine(performanceAccent, Offset(right - arrow, middle - directionOffset), tip, 1.dp.toPx())
            drawLine(performanceAccent, tip, Offset(right + arrow, middle - directionOffset), 1.dp.toPx())
        }
    }
}

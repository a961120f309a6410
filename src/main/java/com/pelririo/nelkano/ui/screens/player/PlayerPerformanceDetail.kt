package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.domain.CorePerformance
import com.pelririo.nelkano.ui.theme.SkinShape
import kotlin.math.roundToLong

/**
 * Fixed colours for the performance panel, independent of the app theme; the accent also colours
 * every value column and the timing section heading.
 */
val performanceBackground = Color(0xFF171321)
val performanceBorder = Color(0xFF3B3150)
val performanceText = Color(0xFFF5EFFF)
val performanceAccent = Color(0xFFD1B3FF)

/**
 * Detalle de rendimiento: uso por núcleo de CPU y desglose de los tiempos medidos por segundo.
 */
@Composable
fun PlayerPerformanceDetail(
    performance: CorePerformance?,
    supported: Boolean?,
    paused: Boolean,
    cpuCores: Map<Int, Int?>?,
    modifier: Modifier,
    close: () -> Unit,
) {
    // Elevation is zero on both axes, so only the one-dp border separates the panel from what lies
    // behind it; the test tag lets UI tests find the panel.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("player-performance-detail"),
        shape = SkinShape(7.dp),
        color = performanceBackground,
        contentColor = performanceText,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, performanceBorder),
    ) {
        // Vertical scrolling keeps every core row and timing row reachable when the panel is
        // shorter than its content.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Detalle de rendimiento",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = close) {
                    Text("Ocultar")
                }
            }
            if (cpuCores != null) {
                // Rows follow the map's own iteration order; zero-based core keys are shown
                // one-based, so key 0 becomes "CPU 1", and a null percentage shows a dash.
                cpuCores.forEach { (core, percent) ->
                    PerformanceRow(
                        label = "CPU ${core + 1}",
                        value = percent?.let { "$it %" } ?: "—",
                    )
                }
            }
            // Pause takes precedence: while paused, timings are hidden even if a measurement
            // exists. Otherwise a measurement is shown, then the waiting text when support is
            // confirmed or the core map is empty, then the unsupported text only when the core map
            // is null and support is false. With both null, nothing appears below the header.
            if (paused) {
                Text(
                    text = "Juego en pausa",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (performance != null) {
                // The gap is added only when core rows were actually drawn above the timings.
                if (cpuCores?.isNotEmpty() == true) {
                    Spacer(Modifier.height(8.dp))
                }
                PerformanceTimings(performance)
            } else if (supported == true || cpuCores?.isEmpty() == true) {
                Text(
                    text = "Esperando mediciones…",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (cpuCores == null && supported == false) {
                Text(
                    text = "Desglose disponible en 3DS para Android.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun PerformanceTimings(performance: CorePerformance) {
    // The thread's CPU time is taken as a share of the window and clamped, so 750,000,000 ns over
    // a 500,000,000 ns window gives 150, which shows as 100 %; a null CPU time shows a dash.
    val cpuPercent = performance.emulationThreadCpuNanos?.let { cpu ->
        (cpu * 100.0 / performance.windowNanos).roundToLong().coerceIn(0L, 100L)
    }
    PerformanceRow(
        label = "Hilo principal",
        value = cpuPercent?.let { "$it %" } ?: "—",
        emphasis = true,
    )
    Text(
        text = "100 % equivale a ocupar un núcleo entero.",
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = "Tiempo medido por segundo",
        color = performanceAccent,
        style = MaterialTheme.typography.labelMedium,
    )
    PerformanceRow("Hilo principal trabajando", performance.formatTime(performance.emulationThreadCpuNanos))
    // Time not spent running equals the combined emulation and presentation time minus CPU time,
    // floored at zero. Because the second let is not null-safe, a null CPU time reaches formatTime
    // as null and shows a dash.
    PerformanceRow(
        label = "Hilo principal sin ejecutar",
        value = performance.emulationThreadCpuNanos
            ?.let { performance.emulationAndPresentationNanos.minus(it).coerceAtLeast(0L) }
            .let(performance::formatTime),
    )
    Spacer(Modifier.height(8.dp))
    PerformanceRow("Preparar dibujos", performance.formatTime(performance.drawPreparationNanos))
    PerformanceRow("Preparar el envío", performance.formatTime(performance.vulkanPreparationNanos))
    PerformanceRow("Enviar dibujos a la GPU", performance.formatTime(performance.submitNanos))
    PerformanceRow("Esperar dibujos de la GPU", performance.formatTime(performance.fenceWaitNanos))
    PerformanceRow("GPU dibujando", performance.formatTime(performance.gpuRenderNanos))
    Spacer(Modifier.height(4.dp))
    Text(
        text = "Los tiempos se pueden solapar.",
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Scales a duration to milliseconds per second of the window, kept to one decimal place; null
 * gives a dash.
 */
private fun CorePerformance.formatTime(nanos: Long?): String {
    if (nanos == null) {
        return "—"
    }
    // Rounding happens once, in tenths of a millisecond. For example, 6,000,000 ns over
    // 500,000,000 ns gives 120 tenths, which formats as "12 ms", while 6,170,000 ns gives 123
    // tenths, shown as "12,3 ms".
    val tenths = (nanos.toDouble() * 10_000 / windowNanos).roundToLong()
    val whole = tenths / 10
    val fraction = tenths % 10
    return buildString {
        append(whole)
        // A zero tenth digit is dropped, and the decimal separator is a comma to match the Spanish
        // labels.
        if (fraction != 0L) {
            append(',')
            append(fraction)
        }
        append(" ms")
    }
}

/**
 * Draws a label that fills the free width with its value on the right; emphasis switches both
 * texts to the larger label style.
 */
@Composable
private fun PerformanceRow(label: String, value: String, emphasis: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            style = if (emphasis) MaterialTheme.typography.labelLarge else MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            style = if (emphasis) MaterialTheme.typography.labelLarge else MaterialTheme.typography.bodySmall,
            color = performanceAccent,
        )
    }
}

/*
 * Supplies the thumb and track drawing lambdas for a Material 3 slider, each receiving the
 * SliderState the slider passes in. The thumb is a fixed primary-coloured dot, while the track
 * fills a primary bar over a border-coloured one in proportion to the value. The opt-in is needed
 * because SliderState is experimental.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

/**
 * Ignores the state, so the thumb looks the same at every value.
 */
internal val sliderThumb: @Composable (SliderState) -> Unit = {
    Box(
        Modifier
            .size(12.dp)
            .background(NelkanoColors.primary, SkinShape(6.dp))
    )
}

/**
 * Value 40 fills 0.4 of the width; values below 0 or above 100 clamp to an empty or full bar.
 */
internal val sliderTrack: @Composable (SliderState) -> Unit = { sliderState ->
    Box(
        Modifier
            .fillMaxWidth()
            .height(5.dp)
            .clip(SkinShape(5.dp))
            .background(NelkanoColors.border),
        contentAlignment = Alignment.CenterStart
    ) {
        // Slider value is on a 0..100 scale
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(
                    (sliderState.value / 100f).coerceIn(0f, 1f)
                )
                .background(NelkanoColors.primary)
        )
    }
}

/*
 * Supplies the platform's presentation to Compose through a static composition local, and maps
 * each presentation to a system availability.
 */
package com.pelririo.nelkano.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.pelririo.nelkano.domain.SystemAvailability

/** Presentation provided to the composition; defaults to the platform's presentation. */
val LocalNelkanoPresentation: ProvidableCompositionLocal<NelkanoPresentation> =
    staticCompositionLocalOf { platformNelkanoPresentation }

/**
 * STEAMOS and DESKTOP both map to DESKTOP; only ANDROID maps to ANDROID.
 */
val NelkanoPresentation.systemAvailability: SystemAvailability
    get() = if (this == NelkanoPresentation.ANDROID) SystemAvailability.ANDROID else SystemAvailability.DESKTOP

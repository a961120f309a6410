/*
 * Presentation styles; the platform default and the availability mapping choose among these.
 */
package com.pelririo.nelkano.ui

enum class NelkanoPresentation {
    ANDROID,
    STEAMOS,
    DESKTOP
}

/*
 * Pairs the screen rectangle with the performance bar rectangle.
 */
package com.pelririo.nelkano.ui.screens.player

internal data class PlayerPerformanceLayout(val screen: IntArray, val bar: IntArray)

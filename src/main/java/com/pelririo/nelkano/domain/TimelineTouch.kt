/*
 * Touch sample of x, y and pressed; equal when all three match.
 */
package com.pelririo.nelkano.domain

data class TimelineTouch(val x: Int, val y: Int, val pressed: Boolean)

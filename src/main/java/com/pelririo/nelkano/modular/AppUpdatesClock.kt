/*
 * Supplies the current wall-clock time in milliseconds as a function value.
 */
package com.pelririo.nelkano.modular

private object AppUpdatesClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

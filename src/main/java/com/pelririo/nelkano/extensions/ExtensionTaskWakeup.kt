/*
 * A functional interface taking a nullable next run time, so a lambda can implement it.
 */
package com.pelririo.nelkano.extensions

fun interface ExtensionTaskWakeup {
    fun schedule(nextRunAt: Long?)
}

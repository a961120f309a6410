/*
 * Checkpoints usage statistics every 15 seconds until its coroutine is cancelled; the first
 * checkpoint comes after one full delay.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.UsageStatistics

import kotlinx.coroutines.delay

internal class UsageCheckpointLoop(private val usageStatistics: UsageStatistics) {

    suspend fun run() {
        while (true) {
            delay(15_000L)
            usageStatistics.checkpoint()
        }
    }
}

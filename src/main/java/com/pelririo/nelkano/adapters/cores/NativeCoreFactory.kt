package com.pelririo.nelkano.adapters.cores

import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * A single named thread keeps all RGSS work serialized in order.
 */
internal val rgssDispatcher: ExecutorCoroutineDispatcher by lazy {
    Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "Nelkano-RGSS") }.asCoroutineDispatcher()
}

/*
 * Holds the graph and a config so the prepare step can run later as a suspending call taking a
 * scope, preparing that same config each time.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.domain.GameDescriptor
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts the graph's prototype factory to a suspend call, and the result is whatever prepare
 * returns for this config.
 */
private class GbaLocalLinkPrototypePrepare(private val graph: AppGraph, private val config: String) {
    suspend operator fun invoke(scope: CoroutineScope): GameDescriptor = graph.prototypeFactory.prepare(config)
}

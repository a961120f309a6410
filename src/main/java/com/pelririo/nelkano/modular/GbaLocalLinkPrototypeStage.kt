/*
 * Holds the graph and a nonce so staging can run later as a suspending call taking a scope.
 */
package com.pelririo.nelkano.modular

import kotlinx.coroutines.CoroutineScope

/**
 * Stages the stored nonce through the graph's prototype factory when invoked.
 */
private class GbaLocalLinkPrototypeStage(private val graph: AppGraph, private val nonce: String) {
    suspend operator fun invoke(scope: CoroutineScope) = graph.prototypeFactory.stage(nonce)
}

/*
 * Suspending action that takes no input and has no effect.
 */
package com.pelririo.nelkano.application

private class NoOpAction {
    suspend operator fun invoke() = Unit
}

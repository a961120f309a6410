/*
 * Accepts any name and does nothing, returning Unit.
 */
package com.pelririo.nelkano.extensions.runtime.android

internal class NoOpHandler {
    suspend operator fun invoke(name: String) = Unit
}

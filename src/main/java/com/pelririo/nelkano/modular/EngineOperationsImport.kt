/*
 * Lets callers start a native engine game import through a plain suspend function type.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.NativeEngineGameImport
import com.pelririo.nelkano.domain.GameDescriptor

private class EngineOperationsImport(
    private val gameImport: NativeEngineGameImport,
) : suspend (String, String, () -> Boolean) -> List<GameDescriptor> {
    /**
     * Forwards both strings and the cancellation check unchanged and in the same order, so any
     * polling of cancelled happens inside import.
     */
    override suspend fun invoke(
        extract: String,
        output: String,
        cancelled: () -> Boolean,
    ): List<GameDescriptor> = gameImport.import(extract, output, cancelled)
}

/*
 * Defines how the host talks to a running extension: it reports UI contributions, receives actions
 * and UI context changes, and is closed when done.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.sdk.ModuleAction
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiContribution
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

internal interface ExtensionRuntime {
    suspend fun contributions(): List<UiContribution>
    suspend fun dispatch(action: ModuleAction)
    /**
     * By default a request is a plain dispatch that yields JsonNull.
     */
    suspend fun request(action: ModuleAction): JsonElement {
        dispatch(action)
        return JsonNull
    }
    suspend fun contextChanged(context: UiContext) = Unit
    suspend fun close()
}

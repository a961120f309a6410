/*
 * Refreshes views using the given home contexts merged with the owner's.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.sdk.UiContext

private suspend fun AndroidExtensionOwner.refreshHomeViewsFirst(homeContext: Map<String, UiContext>) {
    // The right operand wins, so contexts overrides homeContext on duplicate keys.
    refreshViews(
        homeContext = homeContext + contexts.toMap()
    )
}

/*
 * Refreshes views with the given home contexts merged with the owner's.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.sdk.UiContext

private suspend fun AndroidExtensionOwner.refreshHomeViewsSecond(homeContext: Map<String, UiContext>) {
    // On a shared key, the entry from contexts replaces the one from homeContext.
    refreshViews(
        homeContext = homeContext + contexts.toMap()
    )
}

/*
 * Suspends on the owner's snapshot refresh and does nothing else.
 */
package com.pelririo.nelkano.extensions.runtime.android

internal suspend fun AndroidExtensionOwner.runRefreshSnapshots(): Unit = refreshSnapshots()

/*
 * Runs the owner's snapshot refresh, with the same body as runRefreshSnapshots.
 */
package com.pelririo.nelkano.extensions.runtime.android

internal suspend fun AndroidExtensionOwner.runRefreshSnapshotsAgain(): Unit = refreshSnapshots()

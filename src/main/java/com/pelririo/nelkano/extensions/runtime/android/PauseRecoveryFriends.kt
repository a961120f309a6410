/*
 * Delegates to updateFriendsForeground with false and returns its result.
 */
package com.pelririo.nelkano.extensions.runtime.android

private suspend fun AndroidExtensionOwner.pauseRecoveryFriends() = updateFriendsForeground(false)

/*
 * Awaits startupGames; gameSnapshot is used if that task is absent or yields null.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.JsonArray

internal suspend fun AndroidExtensionOwner.awaitStartupGamesSnapshot(): JsonArray? = startupGames?.await() ?: gameSnapshot

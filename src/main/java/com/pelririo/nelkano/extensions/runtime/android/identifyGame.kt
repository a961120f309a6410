/*
 * Identifies a game from the first argument string using transferStore.
 */
package com.pelririo.nelkano.extensions.runtime.android

import org.json.JSONArray
import org.json.JSONObject

suspend fun AndroidExtensionOwner.identifyGame(args: JSONArray): JSONObject {
    // A null store or a null identify result both raise game-identity-unavailable.
    return transferStore?.identify(
        args.getString(0),
    ) ?: error("game-identity-unavailable")
}

/*
 * Layers game-mod handling over another PlatformFeaturePorts. Methods prefixed "gameMod." go to
 * the modification operations, and every other call, including background and foreground notices,
 * is delegated unchanged. Plain call rejects game-mod methods, so they are reached only through
 * paths that carry a granted check. Values cross between org.json and kotlinx.serialization by
 * serializing to text and parsing it again.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.sdk.PlatformFeaturePorts
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.json.JSONArray
import org.json.JSONObject

class GameModFeaturePorts(
    private val modifications: GameModOperations,
    private val otherFeatures: PlatformFeaturePorts
) : PlatformFeaturePorts {
    /**
     * The modifications learn of the start before the other ports do.
     */
    override fun moduleStarted(owner: String) {
        modifications.started(owner)
        otherFeatures.moduleStarted(owner)
    }
    override fun moduleBackground() = otherFeatures.moduleBackground()
    override fun moduleForeground() = otherFeatures.moduleForeground()
    /**
     * Game-mod methods drop the capabilities and rely only on the granted check.
     */
    override suspend fun callModule(owner: String, method: String, args: JsonArray, capabilities: Set<String>, granted: () -> Boolean): JsonElement =
        if (method.startsWith("gameMod.")) callAuthorized(owner, method, args, granted)
        else otherFeatures.callModule(owner, method, args, capabilities, granted)
    override suspend fun events(owner: String, granted: () -> Boolean): JsonArray =
        Json.parseToJsonElement(modifications.events(owner, granted).toString()).jsonArray
    override suspend fun call(owner: String, method: String, args: JsonArray): JsonElement {
        // Rejects game-mod methods here, since this entry point has no granted callback.
        require(!method.startsWith("gameMod.")) { "game-mod-authorization-required" }
        return otherFeatures.call(owner, method, args)
    }
    override suspend fun callAuthorized(owner: String, method: String, args: JsonArray, granted: () -> Boolean): JsonElement {
        if (!method.startsWith("gameMod.")) return otherFeatures.callAuthorized(owner, method, args, granted)
        // Arguments are rebuilt as an org.json array from their JSON text.
        val response = modifications.call(owner, method, JSONArray(args.toString()), granted)
        // Wrap the org.json value so any result type converts to a JsonElement
        return Json.parseToJsonElement(JSONObject().put("value", response).toString()).jsonObject.getValue("value")
    }
}

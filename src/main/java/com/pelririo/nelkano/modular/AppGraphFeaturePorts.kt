/*
 * Routes module calls to the subsystems held by an AppGraph by the prefix of the method name, and
 * passes lifecycle events on to them. callModule covers the prefixes that receive the module's
 * capabilities and hands every other method to callAuthorized. callAuthorized checks the grant
 * once before it dispatches. call is callAuthorized with a grant that always passes. Arguments
 * move from kotlinx JsonArray to org.json JSONArray as JSON text, and results come back the same
 * way.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.sdk.PlatformFeaturePorts
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.json.JSONArray
import org.json.JSONObject

internal class AppGraphFeaturePorts(
    private val graph: AppGraph
) : PlatformFeaturePorts {

    override fun moduleStarted(owner: String) {
        graph.camera.start(owner)
        graph.audioMix.start(owner)
        graph.timeline.start(owner)
        graph.media.start(owner)
        graph.resourcePacks.start(owner)
        graph.audioModules.start(owner)
        graph.graphics.start(owner)
    }

    override fun moduleBackground() {
        graph.coreCamera.foreground(false)
        graph.camera.background()
        graph.audioMix.background()
        graph.media.background()
        graph.audioModules.background()
    }

    override fun moduleForeground() {
        graph.camera.foreground()
        graph.audioMix.foreground()
        graph.audioModules.foreground()
    }

    override suspend fun callModule(
        owner: String,
        method: String,
        args: JsonArray,
        capabilities: Set<String>,
        granted: () -> Boolean
    ): JsonElement {
        // The subsystem calls take org.json arrays, so the array is printed to JSON text and
        // parsed again. For example, [1,"a"] arrives as a two-element JSONArray.
        val nativeArgs = JSONArray(args.toString())
        val result = when {
            // The runtime checks the session reference itself; only the grant is checked here.
            method.startsWith("runtime.") -> {
                // Unlike the other branches, which pass granted on to their callee, this branch
                // checks it here. A failed check throws IllegalStateException with the message
                // "module-revoked".
                check(granted()) { "module-revoked" }
                graph.runtime.call(owner, method, nativeArgs)
            }

            method.startsWith("camera.") ->
                graph.camera.call(owner, method, nativeArgs, capabilities, granted)

            // The engines and resourcePacks branches get granted but not the capability set.
            method.startsWith("engines.") ->
                graph.engineOperations.call(owner, method, nativeArgs, granted)

            method.startsWith("audioMix.") ->
                graph.audioMix.call(owner, method, nativeArgs, capabilities, granted)

            method.startsWith("timeline.") ->
                graph.timeline.call(owner, method, nativeArgs, capabilities, granted)

            method.startsWith("microphone.") ||
                method.startsWith("audioDsp.") ->
                graph.audioModules.call(owner, method, nativeArgs, capabilities, granted)

            method.startsWith("graphics.") ->
                graph.graphics.call(owner, method, nativeArgs, capabilities, granted)

            method.startsWith("media.") ->
                graph.media.call(owner, method, nativeArgs, capabilities, granted)

            method.startsWith("resourcePacks.") ->
                graph.resourcePacks.call(owner, method, nativeArgs, granted)

            // Anything else is handled by the platform operations.
            else -> return callAuthorized(owner, method, args, granted)
        }
        // Wrapping the result in an object lets org.json write any result kind, such as a bare
        // string or number, and turns a null result into JSON null. For example, "ok" becomes
        // {"value":"ok"} and then the JsonPrimitive "ok". Results that come from callAuthorized
        // return early and skip this step.
        val wrapped = JSONObject().put("value", result ?: JSONObject.NULL).toString()
        return (Json.parseToJsonElement(wrapped) as JsonObject).getValue("value")
    }

    override suspend fun call(
        owner: String,
        method: String,
        args: JsonArray
    ): JsonElement {
        // Because the grant here is always true, the check in callAuthorized passes, and each
        // callee receives { true }.
        return callAuthorized(owner, method, args) { true }
    }

    override suspend fun callAuthorized(
        owner: String,
        method: String,
        args: JsonArray,
        granted: () -> Boolean
    ): JsonElement {
        // Every branch below runs only after this check, so the runtime and other branches that
        // take no granted argument are still gated once.
        check(granted()) { "module-revoked" }
        val nativeArgs = JSONArray(args.toString())
        // Branches are tried from top to bottom. A method that matches none of them throws
        // IllegalStateException with the message "unknown-platform-operation".
        val result = when {
            method.startsWith("sharedConsole.") ->
                graph.sharedConsole.call(owner, method, nativeArgs, granted)

            // The call goes to ps1Netplay only when the session is Active and its game's systemId
            // is "ps1". Any other session state, or any other system, goes to localLink.
            method.startsWith("localLink.") ->
                if ((graph.sessions.state.value as? SessionState.Active)
                        ?.game
                        ?.systemId == "ps1") {
                    graph.ps1Netplay.call(owner, method, nativeArgs, granted)
                } else {
                    graph.localLink.call(owner, method, nativeArgs, granted)
                }

            method.startsWith("runtime.") ->
                graph.runtime.call(owner, method, nativeArgs)

            method.startsWith("online.") ->
                graph.online.call(owner, method, nativeArgs)

            // These three exact names must be matched before the general streaming prefix below,
            // or they would be sent to graph.streaming instead of spectator.
            method in setOf(
                "streaming.invitation",
                "streaming.invite",
                "streaming.endInvitation"
            ) ->
                graph.spectator.call(owner, method, nativeArgs, granted)

            method.startsWith("streaming.") ->
                graph.streaming.call(owner, method, nativeArgs)

            method.startsWith("input.") ->
                graph.gamepads.call(owner, method, nativeArgs)

            method.startsWith("secondScreen.") ->
                graph.secondScreen.call(owner, method, nativeArgs)

            method.startsWith("patches.") ->
                graph.patches.call(owner, method, nativeArgs)

            method.startsWith("reports.") ->
                graph.reports.call(owner, method, nativeArgs, granted)

            else -> error("unknown-platform-operation")
        }
        // A plain string's toString is not JSON text, so it is quoted first. For example, hello
        // becomes "hello". Other results rely on toString giving JSON text, as JSONObject,
        // JSONArray, numbers and booleans do.
        val encoded = if (result is String) {
            JSONObject.quote(result)
        } else {
            result.toString()
        }
        return Json.parseToJsonElement(encoded)
    }
}

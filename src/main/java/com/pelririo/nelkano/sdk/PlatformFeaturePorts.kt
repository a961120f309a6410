/*
 * Defines how SDK modules reach platform features: each request names an owner, a dotted method
 * name and JSON arguments, and gets back a JSON result. Implementations must supply only call,
 * because the other request methods and hooks have defaults. callModule passes to callAuthorized,
 * which checks the granted lambda before it reaches call. The companion maps method names to
 * capability strings. capability gives the main capability for a method, and
 * additionalCapabilities gives any extra ones.
 */
package com.pelririo.nelkano.sdk

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

interface PlatformFeaturePorts {
    /**
     * This is the only abstract member, and every default request path ends here once its checks
     * pass.
     */
    suspend fun call(owner: String, method: String, args: JsonArray): JsonElement
    /**
     * The granted lambda runs once per request, just before dispatch, so a revocation made between
     * requests takes effect on the next one. If it returns false, the method throws
     * IllegalStateException("module-revoked") and call is never reached.
     */
    suspend fun callAuthorized(
        owner: String,
        method: String,
        args: JsonArray,
        granted: () -> Boolean
    ): JsonElement = if (granted()) call(owner, method, args) else throw IllegalStateException(
        "module-revoked"
    )

    /**
     * The default drops the capabilities set and passes the rest to callAuthorized, so any check
     * against capabilities must live in an override.
     */
    suspend fun callModule(
        owner: String,
        method: String,
        args: JsonArray,
        capabilities: Set<String>,
        granted: () -> Boolean
    ): JsonElement = callAuthorized(owner, method, args, granted)

    /**
     * The default returns an empty JsonArray and never invokes granted.
     */
    suspend fun events(owner: String, granted: () -> Boolean): JsonArray = JsonArray(emptyList())
    /**
     * The lifecycle hooks do nothing by default, so an implementation overrides only those it
     * reacts to.
     */
    fun moduleStarted(owner: String) = Unit
    fun moduleBackground() = Unit
    fun moduleForeground() = Unit

    companion object {
        /**
         * Matches the exact, case-sensitive method name to one capability, and returns null for
         * any name not listed. For example, "timeline.seek" gives "emulation.timeline" and
         * "graphics.options" gives "graphics.options". Some namespaces split across capabilities:
         * gameMod reads give "emulation.memory.read" and writes give "emulation.memory.write",
         * while "sharedConsole.capabilities" gives "emulation.read" and
         * "sharedConsole.beginTemporary" gives "emulation.handoff".
         */
        fun capability(method: String): String? = when (method) {
            "input.snapshot", "input.capture" -> "input.gamepad"
            "input.configure", "input.release", "input.settings" -> "input.gamepad"
            "patches.pick" -> "resources.patch"
            "patches.apply" -> "resources.patch"
            "camera.capabilities", "camera.list" -> "media.camera"
            "camera.start", "camera.read", "camera.stop" -> "media.camera"
            "camera.deliver" -> "media.camera"
            "secondScreen.receiver", "secondScreen.disconnect" -> "media.second-screen"
            "secondScreen.snapshot", "secondScreen.discover",
            "secondScreen.pair", "secondScreen.connect", "secondScreen.swap",
            "secondScreen.forget" -> "media.second-screen"
            "streaming.start", "streaming.stop", "streaming.snapshot" -> "media.streaming"
            "streaming.invite", "streaming.endInvitation", "streaming.invitation" -> "media.streaming"
            "engines.list", "engines.capabilities" -> "emulation.read"
            "engines.options", "engines.media", "engines.controls" -> "emulation.read"
            "sharedConsole.controller", "sharedConsole.controllerEvents" ->
                "emulation.input"
            "engines.select", "engines.changeMedia", "engines.configure" -> "emulation.control"
            "sharedConsole.input", "engines.input" -> "emulation.input"
            "engines.resources" -> "emulation.resources"
            "engines.importResource" -> "emulation.resources"
            "engines.importGame" -> "library.transfer"
            "runtime.projectManage" -> "emulation.game-mod"
            "runtime.install" -> "emulation.game-mod"
            "runtime.projectConfigure" -> "emulation.game-mod"
            "timeline.capabilities", "timeline.status",
            "timeline.beginImport", "timeline.write", "timeline.abort" -> "emulation.timeline"
            "timeline.commit", "timeline.release", "timeline.read" -> "emulation.timeline"
            "timeline.startRecording", "timeline.stopRecording", "timeline.recording" ->
                "emulation.timeline"
            "timeline.export", "timeline.replay", "timeline.seek" -> "emulation.timeline"
            "timeline.step", "timeline.rewind", "timeline.configure" -> "emulation.timeline"
            "graphics.textureIds" -> "graphics.textures"
            "graphics.beginTexture", "graphics.commitTexture" -> "graphics.textures"
            "graphics.writeTexture", "graphics.removeTexture" -> "graphics.textures"
            "graphics.removeShader", "graphics.shader" -> "graphics.shaders"
            "graphics.options" -> "graphics.options"
            "graphics.textures" -> "graphics.textures"
            "audioMix.capabilities", "audioMix.status" -> "audio.mix"
            "audioMix.begin", "audioMix.write", "audioMix.stop" -> "audio.mix"
            "audioMix.play", "audioMix.commit", "audioMix.remove" -> "audio.mix"
            "audioDsp.capabilities", "audioDsp.list" -> "audio.dsp"
            "audioDsp.set", "audioDsp.remove" -> "audio.dsp"
            "microphone.capabilities" -> "media.microphone"
            "microphone.start", "microphone.read", "microphone.stop" -> "media.microphone"
            "sharedConsole.capabilities" -> "emulation.read"
            "sharedConsole.beginTemporary", "sharedConsole.endTemporary",
            "sharedConsole.exportCard", "sharedConsole.stageCard" -> "emulation.handoff"
            "localLink.capabilities", "localLink.status" -> "emulation.read"
            "localLink.connect", "localLink.stop" -> "emulation.handoff"
            "gameMod.capabilities" -> "emulation.read"
            "gameMod.read", "gameMod.searchStart", "gameMod.searchRead",
            "gameMod.searchRefine", "gameMod.searchClose" -> "emulation.memory.read"
            "gameMod.readValues", "gameMod.observe", "gameMod.unobserve" -> "emulation.memory.read"
            "gameMod.write", "gameMod.writeValues", "gameMod.installRule",
            "gameMod.removeRule" -> "emulation.memory.write"
            "gameMod.listRules" -> "emulation.memory.read"
            "gameMod.configureSave" -> "emulation.game-mod"
            "gameMod.input" -> "emulation.input"
            else -> null
        }

        /**
         * Lists extra capabilities for a few methods and returns an empty set for every other
         * name, including unknown ones. For example, "runtime.projectManage" gets
         * "emulation.game-mod" from capability and "emulation.handoff" plus "resources.documents"
         * from here, three in total.
         */
        fun additionalCapabilities(method: String): Set<String> = when (method) {
            "streaming.invite" -> setOf("network.multiplayer")
            "streaming.endInvitation" -> setOf("network.multiplayer")
            "engines.importGame" -> setOf("resources.documents")
            "camera.deliver" -> setOf("emulation.input")
            "runtime.install", "runtime.projectConfigure" -> setOf("emulation.handoff")
            "runtime.projectManage" -> setOf("emulation.handoff", "resources.documents")
            "localLink.connect" -> setOf("network.multiplayer")
            else -> emptySet()
        }
    }
}

/*
 * Resolves an operation name of the form family.method to the name of the service that handles it.
 * A fixed set of emulation, saves and library operations always goes to nelkano.emulation. Every
 * other name is routed by the text before its first dot, looked up in the family table and
 * prefixed with nelkano. The names set holds every service name that this lookup can return.
 */
package com.pelririo.nelkano.sdk

object ApplicationServiceCatalog {
    private val families = mapOf(
        "library" to "library",
        "saves" to "saves",
        "emulation" to "player",
        "input" to "input",
        "secondScreen" to "second-screen",
        "streaming" to "streaming",
        "appearance" to "appearance",
        "graphics" to "graphics",
        "audioDsp" to "audio-dsp",
        "audioMix" to "audio-mix",
        "microphone" to "microphone",
        "camera" to "camera",
        "media" to "media",
        "resourcePacks" to "resource-packs",
        "timeline" to "timeline",
        "engines" to "engines",
        "runtime" to "game-runtime",
        "gameMod" to "game-mod",
        "online" to "online",
        "localLink" to "local-link",
        "sharedConsole" to "shared-console",
        "environment" to "environment",
        "transfers" to "transfers",
        "navigation" to "navigation",
        "systemFiles" to "system-files",
    )
    private val legacy = setOf(
        "emulation.snapshot",
        "emulation.setPaused",
        "emulation.reset",
        "emulation.setFullscreen",
        "emulation.setStretch",
        "emulation.setScreenMode",
        "emulation.selectSlot",
        "saves.save",
        "saves.load",
        "library.launch",
        "library.setCover",
        "library.capture",
        "library.captures",
        "library.removeCapture",
    )
    val names = families.values.map { "nelkano.$it" }.toSet() + "nelkano.emulation"

    /**
     * The takeIf rejects a name with no dot, so a bare library returns null even though it is a
     * family key. By contrast, emulation.close resolves to nelkano.player, while emulation.reset
     * is in the fixed set and resolves to nelkano.emulation.
     */
    fun service(operation: String): String? = if (operation in legacy) "nelkano.emulation" else families[operation.substringBefore('.')]?.takeIf { '.' in operation }?.let { "nelkano.$it" }
}

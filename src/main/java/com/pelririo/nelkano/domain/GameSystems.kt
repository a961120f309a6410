/*
 * Maps system ids to display names and picks a system for a file from its extension. detect uses a
 * fixed extension table. external consults native system descriptors only for extensions that
 * detect rejects and that are not on its generic container list.
 */
package com.pelririo.nelkano.domain

object GameSystems {
    /**
     * linkedMapOf keeps insertion order, so iterating names yields systems in the order listed
     * here.
     */
    val names = linkedMapOf(
        "chip8" to "CHIP-8",
        "gb" to "Game Boy",
        "gbc" to "Game Boy Color",
        "gba" to "Game Boy Advance",
        "nes" to "Nintendo Entertainment System",
        "snes" to "Super Nintendo",
        "sms" to "Master System",
        "gg" to "Game Gear",
        "md" to "Mega Drive",
        "ngp" to "Neo Geo Pocket",
        "nds" to "Nintendo DS",
        "3ds" to "Nintendo 3DS",
        "ps1" to "PlayStation",
        "psp" to "PlayStation Portable",
        "gamecube" to "Nintendo GameCube",
        "switch" to "Nintendo Switch",
        "rpgmaker" to "RPG Maker",
    )

    /**
     * The extension is the text after the last dot, lowercased, so "Game.SFC" gives "snes"; a name
     * with no dot yields an empty extension and null.
     */
    fun detect(filename: String): String? = when (filename.substringAfterLast('.', "").lowercase()) {
        "gb" -> "gb"
        "gbc" -> "gbc"
        "gba" -> "gba"
        "nds" -> "nds"
        "nes", "fds" -> "nes"
        "sfc", "smc" -> "snes"
        "md", "gen", "smd" -> "md"
        "sms", "sg" -> "sms"
        "gg" -> "gg"
        "ngp", "ngc" -> "ngp"
        "chip8", "ch8", "c8" -> "chip8"
        "cci", "3ds", "cia" -> "3ds"
        "cso" -> "psp"
        "nro", "nsp", "xci" -> "switch"
        "chd", "img", "pbp" -> "ps1"
        "gcm" -> "gamecube"
        else -> null
    }

    fun external(filename: String, systems: List<NativeSystemDescriptor>): String? {
        // Extensions with a built-in mapping return null here, leaving them to detect.
        if (detect(filename) != null) return null
        val extension = filename.substringAfterLast('.', "").lowercase()
        // Disc images and archives are never matched to a native system by extension alone.
        if (extension in setOf("iso", "bin", "cue", "3dsx", "zip", "rar", "7z")) return null
        val owners = systems.filter {
            extension in it.extensions.map { extension -> extension.removePrefix(".").lowercase() }
        }.map { it.id }.distinct()
        // Two different system ids claiming one extension throw IllegalArgumentException; no
        // claimant returns null.
        require(owners.size <= 1) {
            "El formato pertenece a varios sistemas; selecciona un sistema explícitamente."
        }
        return owners.singleOrNull()
    }
}

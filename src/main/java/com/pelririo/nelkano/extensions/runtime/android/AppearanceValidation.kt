/*
 * Validates the skins list of a module manifest with require checks, so the first broken rule
 * throws IllegalArgumentException. Manifest-wide rules run first: the type of skins, at most 8
 * entries, unique ids, and the presentation.appearance capability when any skin exists. Then each
 * skin's field types, value ranges and file references are checked against the manifest's files
 * array.
 */
package com.pelririo.nelkano.extensions.runtime.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks the skins declared in a module manifest and throws [IllegalArgumentException] on any invalid entry.
 */
internal object AppearanceValidation {
    fun validate(manifest: JSONObject) {
        // A missing skins key passes, but a present one must be an array, so a single skin object
        // is rejected.
        require(!manifest.has("skins") || manifest.get("skins") is JSONArray)
        val skins = ModuleHooks.items(manifest, "skins")
        require(skins.size <= 8)
        val identities = skins.map { it.getString("id") }
        // Duplicate ids shrink the distinct list; for example ids a, b, a give 2 against 3 skins
        // and fail.
        require(identities.distinct().size == skins.size)
        if (skins.isNotEmpty()) {
            val capabilities = manifest.getJSONArray("capabilities")
            require((0 until capabilities.length()).any { capabilities.getString(it) == "presentation.appearance" })
        }
        // files is read even when there are no skins, so a manifest without it fails here with a
        // JSONException.
        val files = manifest.getJSONArray("files")
        val bundled = (0 until files.length()).map(files::getString)
        skins.forEach { skin ->
            listOf("colors", "icons").forEach { field -> require(!skin.has(field) || skin.get(field) is JSONObject) }
            // The id starts with a lowercase letter followed by up to 127 lowercase letters,
            // digits, dots or hyphens, which allows at most 128 characters.
            require(skin.getString("id").matches(Regex("[a-z][a-z0-9.-]{0,127}")))
            require(skin.getString("label").length in 1..256)
            // Each color is #RRGGBB or #RRGGBBAA in either case; "#12abEF" passes and "#12abE"
            // fails.
            skin.optJSONObject("colors")?.let { colors -> colors.keys().asSequence().forEach { key -> require(colors.getString(key).matches(Regex("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))) } }
            // The ranges are inclusive; a spacing of 24 passes and 1.5 fails.
            listOf("cornerRadius" to (0.0..32.0), "spacing" to (2.0..24.0), "controlHeight" to (36.0..64.0), "headerHeight" to (48.0..88.0)).forEach { (field, range) ->
                if (skin.has(field)) require(skin.getDouble(field) in range)
            }
            if (skin.has("navigation")) require(skin.getString("navigation") in setOf("bottom", "top"))
            if (skin.has("libraryView")) require(skin.getString("libraryView") in setOf("grid", "list"))
            if (skin.has("font")) require(skin.getString("font").endsWith(".ttf"))
            if (skin.has("background")) require(skin.getString("background").endsWith(".png"))
            skin.optJSONObject("icons")?.let { icons ->
                require(icons.length() <= 32)
                icons.keys().asSequence().forEach { key -> require(icons.getString(key).endsWith(".png")) }
            }
            val references = mutableListOf<String>()
            listOf("background", "font").forEach { field -> if (skin.has(field)) references += skin.getString(field) }
            skin.optJSONObject("icons")?.let { icons -> icons.keys().asSequence().forEach { name -> references += icons.getString(name) } }
            // Every referenced file must be listed in files; a background "bg.png" that is not
            // bundled fails even though its extension matches.
            references.forEach { file -> require(file in bundled && (file.endsWith(".png") || file.endsWith(".ttf"))) }
        }
    }
}

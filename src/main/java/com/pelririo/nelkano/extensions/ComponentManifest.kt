/*
 * Validates the native components declared in a module manifest and returns them as entries. The
 * first violation throws IllegalArgumentException with a short code. Each descriptor is checked
 * field by field, and ids and paths are tracked to reject duplicates. At the end, every signed
 * .jar or .dex file must belong to a component, and each component id must cover all platforms of
 * the module.
 */
package com.pelririo.nelkano.extensions

import org.json.JSONArray
import org.json.JSONObject

object ComponentManifest {
    const val CAPABILITY = "native.components"

    data class Entry(val id: String, val platform: String, val path: String, val entryPoint: String)

    fun entries(manifest: JSONObject): List<Entry> {
        val signedFiles = manifest.getJSONArray("files")
            .let { files -> List(files.length()) { files.getString(it) }.toSet() }
        val entries = signedFiles.filterTo(mutableSetOf()) { it.endsWith(".jar") || it.endsWith(".dex") }
        val components = if (manifest.has("components")) manifest.getJSONArray("components") else JSONArray()
        require(components.length() <= 16) { "component-limit" }
        val capabilities = manifest.getJSONArray("capabilities")
            .let { values -> List(values.length()) { values.getString(it) } }
        /**
         * Together these two checks make the capability and a non-empty components array imply
         * each other, with a separate error code for whichever side is missing.
         */
        require(!capabilities.contains(CAPABILITY) || components.length() > 0) { "component-build-required" }
        require(components.length() <= 0 || capabilities.contains(CAPABILITY)) { "component-consent-required" }
        val moduleTargets = manifest.getJSONArray("platforms").let { values ->
            List(values.length()) { values.getString(it) }.toSet()
        }
        val identities = mutableSetOf<Pair<String, String>>()
        val paths = mutableSetOf<String>()
        val result = (0 until components.length()).map { index ->
            val descriptor = components.getJSONObject(index)
            // The descriptor keys must be exactly these five, so an extra key or a missing key
            // fails.
            require(descriptor.keys().asSequence().toSet() == setOf("id", "platform", "path", "entryPoint", "apiVersion")) {
                "component-fields"
            }
            val entry = Entry(
                id = descriptor.getString("id"),
                platform = descriptor.getString("platform"),
                path = descriptor.getString("path"),
                entryPoint = descriptor.getString("entryPoint"),
            )
            // apiVersion must be a JSON number equal to 1, so 1 or 1.0 passes but the string "1"
            // fails.
            require(descriptor.get("apiVersion") is Number && descriptor.getDouble("apiVersion") == 1.0) {
                "component-api-version"
            }
            // Ids start with a lowercase letter and are at most 64 characters long, and the same
            // id may appear only once per platform.
            require(entry.id.matches(Regex("[a-z][a-z0-9-]{0,63}")) && identities.add(entry.id to entry.platform)) {
                "component-id"
            }
            require(entry.platform in moduleTargets && entry.platform in setOf("android", "jvm-desktop")) {
                "component-platform"
            }
            // For example, id viewer must sit at components/viewer/android.dex on android and at
            // components/viewer/jvm-desktop.jar on jvm-desktop.
            val extension = if (entry.platform == "android") "dex" else "jar"
            require(
                entry.path == "components/${entry.id}/${entry.platform}.$extension" &&
                    entry.path in signedFiles &&
                    paths.add(entry.path),
            ) { "component-path" }
            // The entry point must be a qualified name with at least one dot, such as pkg.Main.
            require(entry.entryPoint.length <= 256 && entry.entryPoint.matches(
                Regex("[a-zA-Z_][a-zA-Z0-9_]*(\\.[a-zA-Z_][a-zA-Z0-9_]*)+"),
            )) { "component-entry-point" }
            require(!entry.entryPoint.startsWith("com.pelririo.nelkano.")) { "component-reserved-namespace" }
            entry
        }
        // Every signed .jar/.dex file must be claimed by exactly one component.
        require(entries == paths) { "undeclared-component-code" }
        // Each component must ship a build for every platform of the module.
        result.groupBy { it.id }.values.forEach { group ->
            require(group.map { it.platform }.toSet() == moduleTargets) { "component-target-unavailable" }
        }
        return result
    }
}

/*
 * Turns the "nativeEngines" array of an extension manifest into engine descriptors for one build
 * target. For each engine, it picks the single artifact declared for that target and matches it to
 * a supplied file by path. It then checks the file's size and the descriptor hash before building
 * the descriptor from three layers: the engine entry, its "descriptor" object and the chosen
 * artifact. Small private readers fill in defaults for absent optional keys. A failed check throws
 * and aborts the whole call, so no partial list is returned.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.NativeControlDescriptor
import com.pelririo.nelkano.domain.NativeDiscProbe
import com.pelririo.nelkano.domain.NativeEngineArtifact
import com.pelririo.nelkano.domain.NativeEngineDescriptor
import com.pelririo.nelkano.domain.NativeOptionDescriptor
import com.pelririo.nelkano.domain.NativeOptionValue
import com.pelririo.nelkano.domain.NativePlayerProfile
import com.pelririo.nelkano.domain.NativeResourceDescriptor
import com.pelririo.nelkano.domain.NativeSystemDescriptor
import com.pelririo.nelkano.domain.ResourceRef

import java.io.File
import java.net.URISyntaxException
import java.security.NoSuchAlgorithmException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Stateless singleton; every input arrives through the parameters of descriptors.
 */
object NativeEngineManifest {
    @Throws(URISyntaxException::class, NoSuchAlgorithmException::class)
    fun descriptors(owner: String, manifest: JsonObject, target: String, artifacts: Map<String, File>): List<NativeEngineDescriptor> {
        // A manifest without the key yields an empty list. If the key holds something other than
        // an array, jsonArray throws instead.
        val array = manifest["nativeEngines"]?.jsonArray ?: return emptyList()
        // The count limit is checked before any entry is parsed, so 17 entries reject the whole
        // manifest even if most would be skipped.
        require(array.size <= 16) { "native-engine-count" }
        return array.mapNotNull { entryValue ->
            val entry = entryValue.jsonObject
            // Engines without exactly one artifact for this target are skipped.
            val declared = entry.getValue("artifacts").jsonArray.map { it.jsonObject }
                .singleOrNull { it.getValue("target").jsonPrimitive.content == target } ?: return@mapNotNull null
            // Unlike a missing target, which only skips the engine, a declared path with no
            // supplied file throws and ends the call.
            val source = artifacts[declared.getValue("path").jsonPrimitive.content]
                ?: error("native-artifact-missing")
            // The file must be a regular file whose length equals the declared "size". getValue
            // throws if "size" is absent.
            require(source.isFile && source.length() == declared.getValue("size").jsonPrimitive.long) { "native-artifact-size" }
            // Only this nested object is hashed below. Fields read from the entry itself, such as
            // releaseCode and the versions, are not covered by that check.
            val metadata = entry.getValue("descriptor").jsonObject
            // The declared hash is kept and passed into the descriptor's contractSha256 field.
            val contractSha256 = entry.getValue("contractSha256").jsonPrimitive.content
            // The hash comes from NativeDescriptorContract.sha256 over the descriptor object and
            // must equal the entry's declared value exactly as text.
            require(NativeDescriptorContract.sha256(metadata) == contractSha256) { "native-descriptor-integrity" }
            // Required keys are read with getValue and throw when absent, while optional ones fall
            // back through the helpers. An unknown capability name makes valueOf throw. The id
            // joins owner and entry id, so owner "o" with id "e" gives "o/e".
            NativeEngineDescriptor(
                id = "$owner/${text(entry, "id")}",
                releaseCode = entry.getValue("releaseCode").jsonPrimitive.long,
                name = text(metadata, "name"),
                systems = objects(metadata, "systems").map { system ->
                    NativeSystemDescriptor(
                        id = text(system, "id"),
                        name = text(system, "name"),
                        extensions = strings(system, "extensions"),
                        discProbe = system["discProbe"]?.jsonObject?.let { probe ->
                            NativeDiscProbe(text(probe, "fallbackSystem"), text(probe, "file"), text(probe, "key"), text(probe, "valuePrefix"))
                        },
                        playerProfile = system["playerProfile"]?.jsonObject?.let { profile ->
                            NativePlayerProfile(text(profile, "key"), text(profile, "template"), profile["inputs"]?.jsonObject?.mapValues { (_, value) -> value.jsonPrimitive.content }.orEmpty())
                        },
                    )
                },
                artifact = NativeEngineArtifact(
                    target = target,
                    resource = ResourceRef(source.absolutePath),
                    sha256 = text(declared, "sha256"),
                    size = source.length(),
                    entryPoint = text(declared, "entryPoint"),
                    packageId = text(declared, "packageId").ifEmpty { null },
                    service = text(declared, "service").ifEmpty { null },
                    certificateSha256 = text(declared, "certificateSha256").ifEmpty { null },
                    minApi = declared["minApi"]?.jsonPrimitive?.int ?: 23,
                    cpuFeatures = strings(declared, "cpuFeatures"),
                    runtime = text(declared, "runtime").ifEmpty { null },
                    download = declared["download"]?.jsonObject?.let { NativeEngineDownloads.parse(it) },
                ),
                // Downloadable artifacts keep target-specific state.
                stateCompatibilityId = text(metadata, "stateCompatibilityId", "1").let {
                    // With the default id "1" and target "t", a downloadable artifact gets "1/t",
                    // while a bundled one keeps "1".
                    if (declared["download"] == null) it else "$it/$target"
                },
                storageCompatibilityId = text(metadata, "storageCompatibilityId", "1"),
                contractSha256 = contractSha256,
                controls = objects(metadata, "controls").map { control ->
                    NativeControlDescriptor(
                        port = text(control, "port", "0"),
                        id = text(control, "id"),
                        name = text(control, "name"),
                        kind = text(control, "kind", "button"),
                        min = number(control, "min", 0.0),
                        max = number(control, "max", 1.0),
                        defaultValue = number(control, "defaultValue"),
                        legacyKey = control["legacyKey"]?.jsonPrimitive?.int,
                        semantic = text(control, "semantic").ifEmpty { null },
                    )
                },
                options = objects(metadata, "options").map { option ->
                    NativeOptionDescriptor(
                        id = text(option, "id"),
                        name = text(option, "name"),
                        type = text(option, "type", "enum"),
                        defaultValue = text(option, "defaultValue"),
                        values = objects(option, "values").map { NativeOptionValue(text(it, "id"), text(it, "name")) },
                        min = option["min"]?.jsonPrimitive?.double,
                        max = option["max"]?.jsonPrimitive?.double,
                        step = option["step"]?.jsonPrimitive?.double,
                        requiresRestart = bool(option, "requiresRestart"),
                    )
                },
                resources = objects(metadata, "resources").map { resource ->
                    NativeResourceDescriptor(
                        id = text(resource, "id"),
                        name = text(resource, "name"),
                        kind = text(resource, "kind", "file"),
                        required = bool(resource, "required"),
                        extensions = strings(resource, "extensions"),
                        sha256 = text(resource, "sha256").ifEmpty { null },
                        maxBytes = resource["maxBytes"]?.jsonPrimitive?.long ?: 67_108_864,
                        scope = text(resource, "scope", "engine"),
                    )
                },
                renderApis = strings(metadata, "renderApis"),
                capabilities = strings(metadata, "capabilities").map(CoreCapability::valueOf).toSet(),
                protocolVersion = entry.getValue("protocolVersion").jsonPrimitive.int,
                abiVersion = entry.getValue("abiVersion").jsonPrimitive.int,
                ports = strings(metadata, "ports").toSet(),
            )
        }
    }

    /**
     * Returns the primitive's text, so a number 5 reads as "5". An explicit JSON null gives the
     * text "null", not the default, and a non-primitive value throws.
     */
    private fun text(value: JsonObject, key: String, default: String = ""): String = value[key]?.jsonPrimitive?.content ?: default
    /**
     * Only an absent key uses the default. A present value whose text does not parse as a double
     * throws.
     */
    private fun number(value: JsonObject, key: String, default: Double = 0.0): Double = value[key]?.jsonPrimitive?.double ?: default
    /**
     * An absent key reads as false. A present value that is not a boolean throws instead of
     * defaulting.
     */
    private fun bool(value: JsonObject, key: String): Boolean = value[key]?.jsonPrimitive?.boolean ?: false
    /**
     * An absent key gives an empty list. Each element must be a primitive, and its text is kept as
     * is.
     */
    private fun strings(value: JsonObject, key: String): List<String> = value[key]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
    /**
     * An absent key gives an empty list. Any element that is not an object makes jsonObject throw.
     */
    private fun objects(value: JsonObject, key: String): List<JsonObject> = value[key]?.jsonArray?.map { it.jsonObject }.orEmpty()
}

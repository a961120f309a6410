package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray

import org.json.JSONArray

/**
 * The package's declared capabilities travel with every module call, and the check runs against
 * the exact grant object captured by the caller.
 */
internal suspend fun AndroidExtensionOwner.moduleCall(
    vp: VerifiedPackage,
    op: String,
    a: JSONArray,
    grant: Any?,
): JsonElement =
    platformFeatures.callModule(
        storageOwner(vp),
        op,
        Json.parseToJsonElement(a.toString()).jsonArray,
        vp.capabilities,
    ) {
        // Valid only while this exact grant is still held and the package has not been revoked.
        grants[vp.id] === grant && vp.id !in revokedGameMod
    }

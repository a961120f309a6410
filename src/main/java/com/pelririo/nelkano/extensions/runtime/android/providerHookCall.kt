package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.JsonElement

import org.json.JSONArray
import org.json.JSONObject

/** Sends an onHook payload to the providing extension. */
suspend fun AndroidExtensionOwner.providerHookCall(
    provider: String,
    hook: String,
    operation: String,
    args: JSONArray,
    pkg: VerifiedPackage,
): JsonElement = checkedCall(
    provider,
    "onHook",
    JSONObject()
        .put("hook", hook)
        .put("operation", operation)
        .put("value", args[3])
        .put("caller", JSONObject().put("moduleId", pkg.id).put("author", pkg.author))
        .toString(),
)

package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.JsonElement

import org.json.JSONArray
import org.json.JSONObject

/** Sends an onHook payload, including the contribution id, to the consuming extension. */
suspend fun AndroidExtensionOwner.checkedHookCall(
    consumer: String,
    hook: String,
    operation: String,
    args: JSONArray,
    pkg: VerifiedPackage,
): JsonElement = checkedCall(
    consumer,
    "onHook",
    JSONObject()
        .put("hook", hook)
        .put("operation", operation)
        .put("value", args[4])
        .put("contributionId", args.getString(2))
        .put("caller", JSONObject().put("moduleId", pkg.id).put("author", pkg.author))
        .toString(),
)

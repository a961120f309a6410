package com.pelririo.nelkano.extensions.runtime.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Any op other than "application.replace" registers as "decorate"; priority defaults to 0 when
 * opts omit it, and only the first argument is forwarded.
 */
internal suspend fun AndroidExtensionOwner.overrideServiceCall(
    vp: VerifiedPackage,
    a: JSONArray,
    op: String,
    opts: JSONObject,
    grant: Any?,
): Any? =
    services.call(storageOwner(vp), "services.override", JSONArray()
        .put(a.getString(0))
        .put(if (op == "application.replace") "replace" else "decorate")
        .put(if (opts.has("priority")) opts.get("priority") else 0)) {
        // Valid only while this exact grant is still held and the package has not been revoked.
        grants[vp.id] === grant && vp.id !in revokedGameMod
    }

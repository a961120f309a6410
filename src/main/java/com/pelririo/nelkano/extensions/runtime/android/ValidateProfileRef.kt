/*
 * Wraps owner.validateProfile so it can be invoked with an id and a JSON profile.
 */
package com.pelririo.nelkano.extensions.runtime.android

import org.json.JSONObject

internal class ValidateProfileRef(
    private val owner: AndroidExtensionOwner
) {
    suspend operator fun invoke(id: String, profile: JSONObject): JSONObject =
        owner.validateProfile(id, profile)
}

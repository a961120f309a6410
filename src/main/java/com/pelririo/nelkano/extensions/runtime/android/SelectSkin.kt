/*
 * Records the selected skin id, writes it as JSON to the appearance file, then publishes the
 * change.
 */
package com.pelririo.nelkano.extensions.runtime.android

import org.json.JSONObject

internal fun AndroidExtensionOwner.selectSkin(id: String?) {
    // An id that matches no known skin throws IllegalArgumentException; null clears the choice and
    // is stored as an empty string.
    require(id == null || skins().any { it.id == id })
    skinChoice = id.orEmpty()
    atomic(appearanceFile, JSONObject().put("skin", skinChoice).toString().toByteArray(Charsets.UTF_8))
    publish()
}

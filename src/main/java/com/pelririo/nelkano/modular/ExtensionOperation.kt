/*
 * Forwards an extension id, action and remove flag unchanged to the owner's operation call.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner

internal suspend fun runExtensionOperation(extensions: AndroidExtensionOwner, id: String, action: String, remove: Boolean) =
    extensions.operation(id, action, remove)

/*
 * Presents the resources' keys directory as a no-argument function returning a string.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.platform.android.AndroidGameResources

/**
 * Reads the keys directory again on every call rather than caching it.
 */
private class KeysDirectoryLookup(private val resources: AndroidGameResources) : () -> String {
    override fun invoke() = resources.keysDirectory()
}

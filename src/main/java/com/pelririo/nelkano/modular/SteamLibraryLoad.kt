/*
 * Exposes the library's load call as a no-argument function value.
 */
package com.pelririo.nelkano.modular

import steam.android.AndroidSteamLibrary

class SteamLibraryLoad(private val library: AndroidSteamLibrary) : () -> Unit {
    override fun invoke() { library.load() }
}

/*
 * Exposes the client's consumeLibrary call as a no-argument function value.
 */
package com.pelririo.nelkano.modular

import steam.android.AndroidSteamClient

class SteamClientConsumeLibrary(private val client: AndroidSteamClient) : () -> Unit {
    override fun invoke() { client.consumeLibrary() }
}

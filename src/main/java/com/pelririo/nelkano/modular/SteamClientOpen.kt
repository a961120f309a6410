/*
 * Exposes the client's open call as a no-argument function value.
 */
package com.pelririo.nelkano.modular

import steam.android.AndroidSteamClient

class SteamClientOpen(private val client: AndroidSteamClient) : () -> Unit {
    override fun invoke() { client.open() }
}

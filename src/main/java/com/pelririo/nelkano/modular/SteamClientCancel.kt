/*
 * Adapts the client's cancel call into a plain no-argument function value.
 */
package com.pelririo.nelkano.modular

import steam.android.AndroidSteamClient

class SteamClientCancel(private val client: AndroidSteamClient) : () -> Unit {
    override fun invoke() { client.cancel() }
}

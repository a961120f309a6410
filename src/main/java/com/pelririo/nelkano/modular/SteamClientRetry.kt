/*
 * Exposes the client's retry call as a no-argument function value.
 */
package com.pelririo.nelkano.modular

import steam.android.AndroidSteamClient

class SteamClientRetry(private val client: AndroidSteamClient) : () -> Unit {
    override fun invoke() { client.retry() }
}

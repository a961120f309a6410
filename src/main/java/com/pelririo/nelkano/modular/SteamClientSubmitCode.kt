/*
 * Function value that passes an entered code unchanged to the client's submitCode.
 */
package com.pelririo.nelkano.modular

import steam.android.AndroidSteamClient

class SteamClientSubmitCode(private val client: AndroidSteamClient) : (String) -> Unit {
    override fun invoke(code: String) { client.submitCode(code) }
}

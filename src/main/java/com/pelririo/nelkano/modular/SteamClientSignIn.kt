/*
 * Function value that passes a username and password unchanged to the client's signIn.
 */
package com.pelririo.nelkano.modular

import steam.android.AndroidSteamClient

class SteamClientSignIn(private val client: AndroidSteamClient) : (String, String) -> Unit {
    override fun invoke(username: String, password: String) { client.signIn(username, password) }
}

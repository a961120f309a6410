/*
 * Exposes the downloads object's pause call as a no-argument function value.
 */
package com.pelririo.nelkano.modular

import steam.android.AndroidSteamDownloads

internal class SteamDownloadPause(private val downloads: AndroidSteamDownloads) : () -> Unit {
    override fun invoke() { downloads.pause() }
}

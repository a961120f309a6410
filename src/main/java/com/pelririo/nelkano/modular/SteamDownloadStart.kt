/*
 * Passes an app ID and total bytes to start and returns its Boolean result unchanged.
 */
package com.pelririo.nelkano.modular

import steam.android.AndroidSteamDownloads

internal class SteamDownloadStart(private val downloads: AndroidSteamDownloads) : (String, Long) -> Boolean {
    override fun invoke(appId: String, totalBytes: Long): Boolean = downloads.start(appId, totalBytes)
}

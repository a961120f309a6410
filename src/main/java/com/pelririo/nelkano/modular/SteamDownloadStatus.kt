/*
 * Suspending function value that returns a download's state; its Long is a download ID, not a byte
 * total.
 */
package com.pelririo.nelkano.modular

import steam.android.AndroidSteamDownloads
import steam.model.SteamDownloadState

internal class SteamDownloadStatus(private val downloads: AndroidSteamDownloads) : suspend (String, Long) -> SteamDownloadState {
    override suspend fun invoke(appId: String, downloadId: Long): SteamDownloadState = downloads.status(appId, downloadId)
}

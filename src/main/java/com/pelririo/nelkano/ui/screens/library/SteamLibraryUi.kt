package com.pelririo.nelkano.ui.screens.library

import steam.model.SteamDownloadState
import steam.model.SteamLibraryState

/** State and callbacks for the Library tab. */
data class SteamLibraryUi(
    val connected: Boolean,
    val state: SteamLibraryState,
    val load: () -> Unit,
    val showLibrary: Boolean,
    val consumeShowLibrary: () -> Unit,
    val account: String?,
    val downloadStatus: suspend (String, Long) -> SteamDownloadState,
    val download: (String, Long) -> Boolean,
    val pause: () -> Unit,
)

/*
 * Refreshes the saved games against the current library's games, then refreshes the extensions.
 */
package com.pelririo.nelkano.modular

import androidx.compose.runtime.State

import com.pelririo.nelkano.application.LibraryState
import com.pelririo.nelkano.application.SaveLibraryOwner
import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshLibraryTask(
    private val extensions: AndroidExtensionOwner,
    private val savedGames: SaveLibraryOwner,
    private val state: State<LibraryState>,
) {

    suspend fun run() {
        // The save refresh runs on the IO dispatcher. withContext suspends until it finishes, so
        // the extensions refresh only afterwards and is skipped if it throws.
        withContext(Dispatchers.IO) {
            savedGames.refresh(state.value.games)
        }
        extensions.refresh()
    }
}

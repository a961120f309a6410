/*
 * On Compose effect disposal, closes the movie dialog host; a null host is skipped.
 */
package com.pelririo.nelkano.modular

import androidx.compose.runtime.DisposableEffectResult

class MovieDialogDisposable(private val movieHost: RuntimeMovieDialog?) : DisposableEffectResult {

    override fun dispose() {
        movieHost?.close()
    }
}

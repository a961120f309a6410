package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SessionState

// The dialog is treated as paused when there is no active session.
internal suspend fun refreshMovieDialog(movieHost: RuntimeMovieDialog?, active: SessionState.Active?) {
    // With no active session the dialog is updated as paused, at volume 70.
    movieHost?.update(
        active?.paused != false,
        active?.volume ?: 70,
    )
}

/*
 * Asks the extension UI to run one overlay action of a module, tagged with the active session's id
 * and generation.
 */
package com.pelririo.nelkano.ui.screens.player

import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.SdkSessionReference

internal suspend fun invokeOverlayAction(
    extensions: ExtensionUi,
    module: String,
    id: String,
    active: SessionState.Active,
) {
    extensions.invokeOverlay(
        module,
        id,
        SdkSessionReference(active.session.id, active.session.generation),
    )
}

package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.sdk.DriveTransferStatus
import com.pelririo.nelkano.sdk.ExtensionUi

/**
 * Clears the cancelling marker only when the cancel request fails; on success the marker is left
 * set, so the caller must clear it elsewhere.
 */
private suspend fun cancelTransfer(
    extensions: ExtensionUi,
    transfer: DriveTransferStatus,
    cancellingDriveId: MutableState<String?>
) {
    val cancelledQueued = extensions.cancelDriveTransfer(transfer.id)
    if (!cancelledQueued) {
        // The transfer was not cancelled, so clear the pending cancel marker.
        cancellingDriveId.value = null
    }
}

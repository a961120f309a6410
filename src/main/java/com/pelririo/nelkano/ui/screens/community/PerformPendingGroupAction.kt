package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState

/** Carries out the confirmation dialog's action and then clears the pending action. */
internal suspend fun performPendingGroupAction(
    confirmation: PendingGroupAction,
    pending: MutableState<PendingGroupAction?>,
) {
    confirmation.perform()
    // Cleared only after perform returns, so a failure leaves the dialog's action pending.
    pending.value = null
}

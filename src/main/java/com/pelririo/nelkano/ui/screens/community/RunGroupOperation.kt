package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Runs a group operation, flipping [busy] back off however it ends. A failure other than
 * cancellation sets [failed].
 */
internal inline fun kotlinx.coroutines.CoroutineScope.runGroupOperation(
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    crossinline operation: suspend () -> Unit,
) {
    launch {
        try {
            operation()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failed.value = true
        } finally {
            // Runs on success, failure and cancellation alike, so busy never stays set.
            busy.value = false
        }
    }
}

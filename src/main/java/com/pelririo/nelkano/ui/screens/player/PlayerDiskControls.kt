/*
 * Shows the media slots of one session and lets the player eject, insert or replace a disc through
 * the suspend functions passed in. The slot list, status message and busy flag are all keyed on
 * the reference, so a new session starts from an empty list and the effect loads it again. Each
 * action runs in the composition's coroutine scope. After a successful action it reloads the slot
 * list and sets a message. While an action is running, the busy flag turns off every button.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.domain.NativeMediaSlot
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.ui.components.GamepadTextButton
import com.pelririo.nelkano.ui.components.LocalizedText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun PlayerDiskControls(
    reference: SessionReference,
    listMedia: suspend (SessionReference) -> List<NativeMediaSlot>,
    changeMedia: suspend (SessionReference, String, String?) -> Unit,
    replaceMedia: suspend (SessionReference, String) -> Boolean = { _, _ -> false },
) {
    // Keying on reference drops the slots, message and busy flag of the previous session when the
    // reference changes.
    var slots by remember(reference) { mutableStateOf<List<NativeMediaSlot>>(emptyList()) }
    var message by remember(reference) { mutableStateOf<String?>(null) }
    var isWorking by remember(reference) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Coroutines that are already running call the newest lambdas the caller passed, not the ones
    // captured when they were launched.
    val latestList by rememberUpdatedState(listMedia)
    val latestChange by rememberUpdatedState(changeMedia)
    val latestReplace by rememberUpdatedState(replaceMedia)

    // If loading fails, slots stays as it was (empty for a new reference) and only the message
    // reports the failure.
    LaunchedEffect(reference) {
        try {
            slots = latestList(reference)
        } catch (e: Exception) {
            // Rethrowing cancellation lets the effect stop when the reference changes, instead of
            // reporting it as a failed load.
            if (e is CancellationException) throw e
            message = "No se pudieron consultar los discos."
        }
    }

    fun change(slotId: String, contentId: String?) {
        // A second tap that arrives before the flag's recomposition disables the buttons is
        // ignored here.
        if (isWorking) return
        isWorking = true
        scope.launch {
            try {
                latestChange(reference, slotId, contentId)
                // The list is fetched again so the screen shows what the other side now reports,
                // not a local guess.
                slots = latestList(reference)
                message = if (contentId == null) {
                    "Disco expulsado. Puedes insertar otra cara."
                } else {
                    "Insertado: $contentId"
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                message = "No se pudo cambiar el disco: ${e.message.orEmpty()}"
            } finally {
                // Running in finally clears the flag after success, failure or cancellation, so
                // the buttons come back.
                isWorking = false
            }
        }
    }

    fun replace(slotId: String) {
        if (isWorking) return
        isWorking = true
        scope.launch {
            try {
                // The default replaceMedia returns false, so without a real one nothing reloads
                // and no message appears.
                val handled = latestReplace(reference, slotId)
                if (handled) {
                    slots = latestList(reference)
                    message = "Disco seleccionado. Inserta la cara que pide el juego."
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                message = "No se pudo seleccionar el disco: ${e.message.orEmpty()}"
            } finally {
                isWorking = false
            }
        }
    }

    slots.forEach { slot ->
        LocalizedText(slot.name)
        LocalizedText(slot.selectedContentId ?: "Sin disco")
        // An occupied slot that is not ejectable gets no buttons at all.
        if (slot.selectedContentId != null && slot.ejectable) {
            GamepadTextButton(
                onClick = { change(slot.id, null) },
                enabled = !isWorking,
            ) {
                LocalizedText("Expulsar disco")
            }
        } else if (slot.selectedContentId == null) {
            // An empty slot gets one insert button per content id; with no ids, only the replace
            // button can appear.
            slot.contentIds.forEach { contentId ->
                GamepadTextButton(
                    onClick = { change(slot.id, contentId) },
                    enabled = !isWorking,
                ) { LocalizedText("Insertar $contentId") }
            }
            if (slot.replaceable) {
                GamepadTextButton(
                    onClick = { replace(slot.id) },
                    enabled = !isWorking,
                ) { LocalizedText("Cambiar de disco") }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
    }
    message?.let { LocalizedText(it) }
}

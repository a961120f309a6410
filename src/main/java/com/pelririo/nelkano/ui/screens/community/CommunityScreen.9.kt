package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityReaction
import com.pelririo.nelkano.ui.components.GamepadDropdownMenuItem
import com.pelririo.nelkano.ui.components.GamepadTextButton
import com.pelririo.nelkano.ui.components.LocalizedText
import kotlinx.coroutines.launch

private fun reactionOf(state: MutableState<CommunityReaction>) = state.value

private fun textOf(state: MutableState<String>) = state.value

private fun isBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isSubmitting(state: MutableState<Boolean>) = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isMenuOpen(state: MutableState<Boolean>) = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isConfirmOpen(state: MutableState<Boolean>) = state.value

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isReportOpen(state: MutableState<Boolean>) = state.value

private fun setReportOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isSending(state: MutableState<Boolean>) = state.value

private fun setSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }


@Composable
private fun ColumnScope.DeleteOrReportItem(
    menuOpen: MutableState<Boolean>,
    canDelete: Boolean,
    confirmOpen: MutableState<Boolean>,
    reportOpen: MutableState<Boolean>
) {
    // Keyed on every captured value, so the lambda is rebuilt only when one of them changes;
    // otherwise it would keep acting on stale state or flags.
    val onClick = remember(menuOpen, canDelete, confirmOpen, reportOpen) {
        {
            // Closes the menu before opening either dialog, so the dropdown and a dialog are never
            // shown together.
            setMenuOpen(menuOpen, false)
            // Authors get the delete confirmation, everyone else gets the report dialog; the label
            // below follows the same flag.
            if (canDelete) setConfirmOpen(confirmOpen, true) else setReportOpen(reportOpen, true)
        }
    }
    GamepadDropdownMenuItem(
        text = { LocalizedText(if (canDelete) "Eliminar publicación" else "Denunciar publicación") },
        onClick = onClick
    )
}

private fun onReactionChange(
    scope: kotlinx.coroutines.CoroutineScope,
    reactionBusy: MutableState<Boolean>,
    deletingPost: MutableState<Boolean>,
    community: Community,
    post: CommunityPost,
    currentReaction: MutableState<CommunityReaction>,
    reactionCounts: MutableState<Map<CommunityReaction, Int>>
) {
    // A reaction change is ignored while another is in flight or while the post is being deleted,
    // so taps cannot stack requests against a post that may vanish.
    if (isBusy(reactionBusy) || isSubmitting(deletingPost)) return
    scope.launch { changeReaction(reactionBusy, community, post, currentReaction, reactionCounts) }
}

@Composable
private fun CancelButton(confirmOpen: MutableState<Boolean>) {
    val onClick = remember(confirmOpen) { { setConfirmOpen(confirmOpen, false) } }
    GamepadTextButton(onClick = onClick) { cancelLabel() }
}

@Composable
private fun ConfirmButton(
    confirmOpen: MutableState<Boolean>,
    deletingPost: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    statusMessage: MutableState<String>,
    community: Community,
    post: CommunityPost,
    onBack: () -> Unit
) {
    val onClick = remember(confirmOpen, deletingPost, scope, statusMessage, community, post, onBack) {
        {
            // The dialog closes on every confirm, even when a delete is already running, so
            // repeated presses only dismiss it.
            setConfirmOpen(confirmOpen, false)
            // The deleting flag guards against launching a second delete for the same post.
            if (!isSending(deletingPost)) {
                scope.launch { deletePost(deletingPost, statusMessage, community, post, onBack) }
            }
        }
    }
    GamepadTextButton(onClick = onClick) { confirmLabel() }
}

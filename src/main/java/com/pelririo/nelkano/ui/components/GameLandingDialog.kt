package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.domain.validatedGameTitle
import java.util.concurrent.CancellationException

internal suspend fun renameGame(
    onRename: suspend (String) -> Unit,
    editedTitle: MutableState<String>,
    renaming: MutableState<Boolean>,
    renameError: MutableState<String?>,
    savingTitle: MutableState<Boolean>,
) {
    try {
        onRename(validatedGameTitle(editedTitle.value))
        renaming.value = false
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        renameError.value = error.message ?: "No se pudo cambiar el nombre."
    } finally {
        savingTitle.value = false
    }
}

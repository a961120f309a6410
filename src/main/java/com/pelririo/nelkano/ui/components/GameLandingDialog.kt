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

/**
 * Formats play time at whole-second precision, with a floor of 1 s so any positive time never
 * shows as 0 s. Examples: 45 000 ms gives "45 s"; 150 000 ms gives "2 min"; 3 900 000 ms gives 65
 * minutes, shown as "1 h 5 min".
 */
fun playedDuration(millis: Long): String {
    // Coercing to at least 1 means a value under 1000 ms, including 0 or a negative value, is
    // shown as "1 s". The caller only formats when playMillis is positive.
    val seconds = (millis / 1000).coerceAtLeast(1)
    val minutes = seconds / 60
    return when {
        // Hours and leftover minutes come from the same minute count, so seconds beyond the last
        // full minute are dropped.
        minutes >= 60 -> "${minutes / 60} h ${minutes % 60} min"
        minutes > 0 -> "$minutes min"
        else -> "$seconds s"
    }
}

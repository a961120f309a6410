package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelririo.nelkano.ui.navigation.AppDestination
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Every action is sent as a named request with a JSON argument array.
 */
class ApplicationForegroundActions(private val request: (String, JsonArray) -> Unit) {
    var error by mutableStateOf<String?>(null)
    fun importGames() = request("library.pickImport", JsonArray(emptyList()))
    fun importSystemFiles() = request("systemFiles.import", JsonArray(emptyList()))
    /**
     * The destination is sent as its enum name in lowercase, e.g. SETTINGS becomes "settings".
     */
    fun navigate(destination: AppDestination) = request("navigation.open", JsonArray(listOf(JsonPrimitive(destination.name.lowercase()))))
    fun back() = request("navigation.back", JsonArray(emptyList()))
}

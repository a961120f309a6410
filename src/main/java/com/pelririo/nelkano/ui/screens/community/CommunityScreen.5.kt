package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.ui.components.GamepadDropdownMenu
import com.pelririo.nelkano.ui.components.GamepadDropdownMenuItem
import com.pelririo.nelkano.ui.components.LocalizedText
import kotlinx.coroutines.launch

// Loads the community's featured game for the given uid, lets the user pick another one
// from a dropdown and shows any error below it.
@Composable
fun CommunityFeaturedGameEditor(
    community: Community,
    uid: Int,
    games: List<GameDescriptor>
) {
    val expanded = remember { mutableStateOf(false) }
    // Keyed on uid, so switching to another uid drops the previous selection instead of showing it
    // while the new load runs.
    val selectedGame = remember(uid) { mutableStateOf<CommunityGame?>(null) }
    // Starts true so the button stays disabled until the first load for this uid finishes.
    val busy = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(uid) {
        // report calls the first block and passes failures to the second, so an error ends up in
        // error.value.
        report(
            { selectedGame.value = community.featuredGame(uid) },
            { error.value = it }
        )
        // Runs after report either way, so a failed load still re-enables the button.
        busy.value = false
    }
    LocalizedText(
        text = "Juego destacado",
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
    Box(Modifier.fillMaxWidth()) {
        CommunityAction(
            title = selectedGame.value?.title ?: "Elegir juego destacado",
            onClick = { expanded.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value
        )
        GamepadDropdownMenu(
            expanded = expanded.value,
            onDismiss = { expanded.value = false }
        ) {
            (listOf(null) + games).forEach { game ->
                GamepadDropdownMenuItem(
                    text = game?.title ?: "Quitar destacado",
                    onClick = {
                        expanded.value = false
                        busy.value = true
                        error.value = null
                        scope.launch {
                            // The returned game replaces the selection, so the check mark follows
                            // what setFeaturedGame returns rather than what was tapped.
                            report({ selectedGame.value = community.setFeaturedGame(game?.appId) }, { error.value = it })
                            // Set after report returns, so the button is re-enabled whether the
                            // change succeeded or failed.
                            busy.value = false
                        }
                    },
                    enabled = game == null || game.installed,
                    selected = selectedGame.value?.appId == game?.appId
                )
            }
        }
    }
    error.value?.let {
        LocalizedText(
            text = it,
            color = MaterialTheme.colorScheme.error
        )
    }
}

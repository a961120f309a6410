/*
 * Shows the Steam library as a searchable list or adaptive grid of tiles and opens a download
 * dialog for the tapped game. SteamLibraryContent filters and sorts the games from steam.state,
 * shows a status message in English or Spanish when nothing can be listed, and keeps the tapped
 * game in local state. SteamGameDetails then polls steam.downloadStatus for that account and app
 * id. It maps the phase it gets back to a message and buttons. The selection resets when the
 * account changes, and polling restarts when the account or game changes.
 */
package com.pelririo.nelkano.ui.screens.library

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.ui.components.ChromeButton
import com.pelririo.nelkano.ui.components.GameTile
import com.pelririo.nelkano.ui.components.LocalTranslations
import com.pelririo.nelkano.ui.components.PreviewAwareAlertDialog
import com.pelririo.nelkano.ui.components.pageContentPadding
import com.pelririo.nelkano.ui.theme.NelkanoColors
import kotlinx.coroutines.delay
import kotlinx.serialization.json.jsonPrimitive
import steam.model.SteamDownloadPhase
import steam.model.SteamDownloadState
import steam.model.SteamLibraryGame
import steam.model.SteamLibraryState

@Composable
fun SteamLibraryContent(
    steam: SteamLibraryUi,
    query: String,
    list: Boolean,
    modifier: Modifier,
) {
    val t = LocalTranslations.current
    // English is used only when a translation table exists and its "language" entry starts with
    // "en". A missing table or a missing entry falls back to Spanish.
    val english = t?.get("language")?.jsonPrimitive?.content?.startsWith("en") == true
    val state = steam.state
    val account = steam.account
    // Keyed on account, so switching accounts drops the open game. The dialog also needs a
    // non-null account when it is drawn.
    var selected by remember(account) { mutableStateOf<SteamLibraryGame?>(null) }
    selected?.let { game ->
        steam.account?.let { account ->
            SteamGameDetails(steam, account, game, english, { selected = null })
        }
    }
    // Recomputed only when state or query changes. States other than Ready give an empty list. The
    // search ignores case, and an empty query keeps every game. Ties on the lowercased title fall
    // back to appId, so "DOOM" with id 100 sorts before "Doom" with id 200.
    val games = remember(state, query) {
        when (state) {
            is SteamLibraryState.Ready -> state.games
            else -> emptyList()
        }.filter { it.title.contains(query, true) }
            .sortedWith(compareBy({ it.title.lowercase() }, { it.appId }))
    }
    // A disconnected account and an empty result share this early exit, which shows a message
    // instead of tiles.
    if (!steam.connected || games.isEmpty()) {
        val message = when {
            // Being disconnected is tested first, so a Failed or Ready state still shows the
            // sign-in message while Steam is not connected.
            !steam.connected || state == SteamLibraryState.NeedsSync ->
                if (english) "Sign in under Settings → Steam to load your games."
                else "Inicia sesión en Ajustes → Steam para cargar tus juegos."
            state is SteamLibraryState.Failed ->
                if (english) "Could not read the saved library. Refresh it under Settings → Steam."
                else "No se pudo leer la biblioteca guardada. Actualízala en Ajustes → Steam."
            // Tells apart an account that has no games from a search that filtered every game out.
            state is SteamLibraryState.Ready ->
                if (state.games.isEmpty()) if (english) "Steam returned no games for this account."
                else "Steam no devolvió juegos para esta cuenta."
                else if (english) "No Steam games match this search." else "No hay juegos de Steam que coincidan con la búsqueda."
            else -> if (english) "Loading your Steam library…" else "Cargando tu biblioteca de Steam…"
        }
        Box(modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(message, color = NelkanoColors.muted)
        }
        // Returning here keeps the list and grid out of composition.
        return
    }
    if (list) {
        LazyColumn(
            modifier.fillMaxWidth().focusGroup(),
            contentPadding = pageContentPadding(12.dp, 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Lazy keys must be unique within the list, so each appId can appear only once. Keying
            // on appId keeps tile identity while the filter changes.
            itemsIndexed(games, key = { _, raw -> raw.appId }) { index, game ->
                GameTile(
                    game.title,
                    "Steam",
                    index,
                    onClick = { selected = game },
                    listMode = true,
                )
            }
        }
    } else {
        // Adaptive columns fit as many tiles of at least 150dp as the width allows. For example,
        // about 400dp of width with 6dp spacing gives 2 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = modifier.fillMaxWidth().focusGroup(),
            contentPadding = pageContentPadding(12.dp, 20.dp, 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            itemsIndexed(games, key = { _, raw -> raw.appId }) { index, game ->
                GameTile(
                    game.title,
                    "Steam",
                    index,
                    onClick = { selected = game },
                )
            }
        }
    }
}

@Composable
private fun SteamGameDetails(
    steam: SteamLibraryUi,
    account: String,
    game: SteamLibraryGame,
    english: Boolean,
    onClose: () -> Unit,
) {
    // Both states reset when the account or app id changes. A new game therefore starts with no
    // status and no notice.
    var status by remember(account, game.appId) { mutableStateOf<SteamDownloadState?>(null) }
    var notice by remember(account, game.appId) { mutableStateOf(false) }
    // The first poll runs at once, and later polls follow every 750 ms. The loop is cancelled when
    // the dialog leaves composition or its keys change.
    LaunchedEffect(account, game.appId) {
        while (true) {
            status = steam.downloadStatus(account, game.appId)
            delay(750)
        }
    }
    // A null status means the first poll has not returned yet.
    val phase = status?.phase
    // These three phases show the progress bar and the Pause button.
    val running = phase == SteamDownloadPhase.PREPARING ||
        phase == SteamDownloadPhase.DOWNLOADING ||
        phase == SteamDownloadPhase.VERIFYING
    PreviewAwareAlertDialog(
        onDismissRequest = onClose,
        title = { Text(game.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    when {
                        // The notice overrides every phase message. It turns on when
                        // steam.download returns false and stays on until a later download call
                        // returns true.
                        notice -> if (english) "Another Steam game is downloading." else "Ya hay otro juego de Steam descargándose."
                        phase == SteamDownloadPhase.INSTALLED -> if (english) "Installed on this phone." else "Instalado en este móvil."
                        phase == SteamDownloadPhase.SIGN_IN -> if (english) "Connect Steam in Settings to download." else "Conecta Steam en Ajustes para descargar."
                        phase == SteamDownloadPhase.PREPARING -> if (english) "Connecting to Steam…" else "Conectando con Steam…"
                        phase == SteamDownloadPhase.DOWNLOADING -> if (english) "Downloading from Steam…" else "Descargando de Steam…"
                        phase == SteamDownloadPhase.VERIFYING -> if (english) "Checking game files…" else "Comprobando los archivos del juego…"
                        phase == SteamDownloadPhase.PAUSED -> if (english) "Download paused." else "Descarga pausada."
                        phase == SteamDownloadPhase.FAILED -> if (english) "Steam could not finish the download." else "Steam no pudo terminar la descarga."
                        phase == SteamDownloadPhase.UNSUPPORTED -> if (english) "Requires Android 8 or later." else "Requiere Android 8 o posterior."
                        // A null phase covers the time before the first poll returns.
                        phase == null -> if (english) "Checking installation…" else "Comprobando la instalación…"
                        else -> if (english) "Download to this phone." else "Descarga en este móvil."
                    },
                )
                if (running) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Sizes appear only during DOWNLOADING with a positive byte count. Integer
                // division by 1,048,576 rounds down, so 3,500,000 bytes reads "3 MB" and anything
                // under that divisor reads "0 MB".
                status?.takeIf { it.bytes > 0 && phase == SteamDownloadPhase.DOWNLOADING }?.let {
                    Text("${it.bytes / 1_048_576} MB")
                }
            }
        },
        confirmButton = {
            when (phase) {
                // Download, Resume and Retry all call steam.download. Its Boolean result sets the
                // notice, so a false result shows the busy message.
                SteamDownloadPhase.AVAILABLE,
                SteamDownloadPhase.PAUSED,
                SteamDownloadPhase.FAILED,
                ->
                    ChromeButton(
                        when {
                            phase == SteamDownloadPhase.PAUSED -> if (english) "Resume" else "Reanudar"
                            phase == SteamDownloadPhase.FAILED -> if (english) "Retry" else "Reintentar"
                            else -> if (english) "Download" else "Descargar"
                        },
                        onClick = { notice = !steam.download(account, game.appId) },
                        selected = true,
                    )
                // Play is shown disabled, and its click handler does nothing.
                SteamDownloadPhase.INSTALLED ->
                    ChromeButton(if (english) "Play" else "Jugar", onClick = {}, enabled = false)
                // Pause hands steam.pause to the button directly, with no account or app id.
                SteamDownloadPhase.PREPARING,
                SteamDownloadPhase.DOWNLOADING,
                SteamDownloadPhase.VERIFYING,
                ->
                    ChromeButton(if (english) "Pause" else "Pausar", onClick = steam.pause)
                else -> Unit
            }
        },
        dismissButton = {
            ChromeButton(if (english) "Close" else "Cerrar", onClick = onClose)
        },
    )
}

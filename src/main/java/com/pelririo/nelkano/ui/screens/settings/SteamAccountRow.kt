/*
 * Shows a Steam entry in settings whose subtitle follows the account state, and opens a dialog
 * when tapped. Each text is picked in English or Spanish from the english flag. The dialog's
 * buttons call connect or disconnect on the SteamSettingsUi and close the dialog.
 */
package com.pelririo.nelkano.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.pelririo.nelkano.ui.components.ChromeButton
import com.pelririo.nelkano.ui.components.PreviewAwareAlertDialog
import com.pelririo.nelkano.ui.components.SettingsRow

@Composable
fun SteamAccountRow(english: Boolean, steam: SteamSettingsUi) {
    // rememberSaveable keeps the dialog open across recreation, such as rotation.
    val showDialog = rememberSaveable { mutableStateOf(false) }
    val account = steam.account
    // This flag decides only which dismiss button is shown, while the labels use steam.connected.
    val isConnected = account.steamId != null
    // connecting is checked first, so connecting and connected both true still gives "Waiting for
    // Steam".
    val connectText = when {
        account.connecting -> if (english) "Waiting for Steam" else "Esperando a Steam"
        steam.connected -> if (english) "Account connected" else "Cuenta conectada"
        else -> if (english) "Sign in to Steam" else "Iniciar sesión en Steam"
    }
    SettingsRow(
        title = "Steam",
        subtitle = connectText,
        icon = "▣",
        onClick = { showDialog.value = true },
    )
    // The row is always drawn, and the dialog is added only while the flag is true.
    if (!showDialog.value) return
    PreviewAwareAlertDialog(
        onDismissRequest = { showDialog.value = false },
        title = { Text("Steam") },
        text = {
            Text(
                when {
                    account.connecting -> if (english) "Waiting for Steam…" else "Esperando a Steam…"
                    // An error is shown only when not connecting, and it hides the SteamID even if
                    // steam.connected is true.
                    account.error != null -> if (english) {
                        "Could not open Steam in Nelkano. Try again."
                    } else {
                        "No se pudo abrir Steam en Nelkano. Inténtalo de nuevo."
                    }
                    // connectText is the connected text here, because the connecting branch came
                    // first. The SteamID goes on a second line.
                    steam.connected -> "$connectText\nSteamID: ${account.steamId}"
                    english -> "Sign in to see and download your Steam games."
                    else -> "Inicia sesión para ver y descargar tus juegos de Steam."
                },
            )
        },
        dismissButton = {
            if (isConnected) {
                // Disabled while a connection is in progress.
                ChromeButton(
                    label = if (english) "Disconnect" else "Desconectar",
                    onClick = {
                        steam.disconnect()
                        showDialog.value = false
                    },
                    enabled = !account.connecting,
                )
            } else {
                ChromeButton(
                    label = if (english) "Close" else "Cerrar",
                    onClick = { showDialog.value = false },
                )
            }
        },
        confirmButton = {
            ChromeButton(
                label = when {
                    // When connected, the same connect() call is labelled as a library refresh.
                    // Its click closes the dialog before calling connect.
                    steam.connected -> if (english) "Refresh library" else "Actualizar biblioteca"
                    else -> if (english) "Sign in" else "Iniciar sesión"
                },
                onClick = {
                    showDialog.value = false
                    steam.connect()
                },
                enabled = !account.connecting,
                selected = true,
            )
        },
    )
}

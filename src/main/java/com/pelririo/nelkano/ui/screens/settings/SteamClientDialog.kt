/*
 * Shows the Steam sign-in dialog, choosing its content from state.prompt: account fields, a
 * one-time code field, progress text or a failure message, each in English or Spanish depending on
 * the english flag. Typed values stay in local Compose state and leave only through the signIn,
 * submitCode, retry and close callbacks, so the next prompt comes from the caller's state.
 * Password and code are keyed to the prompt and clear when it changes; the username is not keyed.
 * The submit helpers empty their field and hide the keyboard before calling out.
 */
package com.pelririo.nelkano.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.ui.components.ChromeButton
import com.pelririo.nelkano.ui.components.PreviewAwareAlertDialog
import steam.model.SteamClientPrompt
import steam.model.SteamClientState

@Composable
fun SteamClientDialog(
    state: SteamClientState,
    english: Boolean,
    signIn: (String, String) -> Unit,
    submitCode: (String) -> Unit,
    retry: () -> Unit,
    close: () -> Unit,
) {
    // This return comes before any remember call, so while the prompt is CLOSED no local state is
    // held, and reopening the dialog starts with an empty username.
    if (state.prompt == SteamClientPrompt.CLOSED) return

    // Not keyed to the prompt, so the account name stays through later prompts, for example
    // CREDENTIALS to FAILED and back after a retry, as long as the dialog stays open.
    var username by remember { mutableStateOf("") }
    // Password and code are reset whenever the prompt changes.
    var password by remember(state.prompt) { mutableStateOf("") }
    var code by remember(state.prompt) { mutableStateOf("") }
    // The controller can be null, which is why the helpers call hide through a safe call.
    val keyboard = LocalSoftwareKeyboardController.current
    // The username needs a non-whitespace character, but any non-empty password passes, so a
    // password of only spaces is allowed.
    val canSignIn = username.isNotBlank() && password.isNotEmpty()
    val trimmedCode = code.trim()
    // The length is checked after trimming, so " 12345 " counts as 5 characters and passes, while
    // "123" fails.
    val canConfirm = trimmedCode.length in 4..10

    // The guard repeats the button's enabled check because the keyboard's Done action calls this
    // even when the button is disabled. The password is copied before the field is cleared so the
    // callback still gets the typed value.
    fun submitCredentials() {
        if (!canSignIn) return
        val submitted = password
        password = ""
        keyboard?.hide()
        signIn(username, submitted)
    }

    // This follows the same guard, copy, clear and hide order as submitCredentials, and it also
    // runs from both the Done action and the Confirm button.
    fun confirmCode() {
        if (!canConfirm) return
        val submitted = code
        code = ""
        keyboard?.hide()
        submitCode(submitted)
    }

    // Tapping outside the dialog, pressing back and the Close button all call the same close
    // callback.
    PreviewAwareAlertDialog(
        onDismissRequest = close,
        title = { Text("Steam") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when (state.prompt) {
                    SteamClientPrompt.CREDENTIALS -> {
                        OutlinedTextField(
                            value = username,
                            onValueChange = { username = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(if (english) "Steam account name" else "Nombre de cuenta de Steam") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                autoCorrectEnabled = false,
                                imeAction = ImeAction.Next,
                            ),
                        )
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(if (english) "Password" else "Contraseña") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(onDone = { submitCredentials() }),
                        )
                    }
                    // Both code prompts share one field and one submit path; only the instruction
                    // line changes.
                    SteamClientPrompt.EMAIL_CODE, SteamClientPrompt.APP_CODE -> {
                        Text(
                            if (state.prompt == SteamClientPrompt.EMAIL_CODE) {
                                if (english) "Enter the code Steam sent by email." else "Introduce el código que Steam te envió por correo."
                            } else {
                                if (english) "Enter your Steam Guard code." else "Introduce tu código de Steam Guard."
                            },
                        )
                        // Because of take(10), text longer than the top of the accepted range is
                        // cut to 10 characters rather than rejected. isError marks the field
                        // whenever the state reports a rejected code.
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.take(10) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(if (english) "Code" else "Código") },
                            singleLine = true,
                            isError = state.rejectedCode,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(onDone = { confirmCode() }),
                        )
                    }
                    // These prompts have no input fields, and the confirm slot is empty for them,
                    // so Close is the only action.
                    SteamClientPrompt.CONNECTING, SteamClientPrompt.DEVICE_CONFIRMATION -> {
                        Text(
                            if (state.prompt == SteamClientPrompt.DEVICE_CONFIRMATION) {
                                if (english) "Approve the sign-in in Steam Guard." else "Confirma el inicio de sesión en Steam Guard."
                            } else if (english) {
                                "Connecting to Steam…"
                            } else {
                                "Conectando con Steam…"
                            },
                        )
                        CircularProgressIndicator()
                    }
                    // Each failure prompt shows only a message; recovery goes through the retry
                    // button below.
                    SteamClientPrompt.CONNECTION_FAILED ->
                        Text(if (english) "Nelkano could not reach Steam." else "Nelkano no pudo conectar con Steam.")
                    SteamClientPrompt.CATALOGUE_FAILED ->
                        Text(if (english) "Steam is connected. Could not load your games." else "Tu cuenta de Steam está conectada. No se pudieron cargar tus juegos.")
                    SteamClientPrompt.FAILED ->
                        Text(if (english) "Steam could not sign in or load your games. Try again." else "Steam no pudo conectar o cargar tus juegos. Inténtalo de nuevo.")
                    SteamClientPrompt.CLOSED -> Unit
                }
            }
        },
        confirmButton = {
            when (state.prompt) {
                // The button runs the same helper as the Done action, so both paths clear the
                // password in the same way.
                SteamClientPrompt.CREDENTIALS ->
                    ChromeButton(
                        if (english) "Sign in" else "Iniciar sesión",
                        ::submitCredentials,
                        selected = true,
                        enabled = canSignIn,
                    )
                SteamClientPrompt.EMAIL_CODE, SteamClientPrompt.APP_CODE ->
                    ChromeButton(
                        if (english) "Confirm" else "Confirmar",
                        ::confirmCode,
                        selected = true,
                        enabled = canConfirm,
                    )
                // All three failure prompts pass retry straight to the button, with no local state
                // reset.
                SteamClientPrompt.CONNECTION_FAILED,
                SteamClientPrompt.CATALOGUE_FAILED,
                SteamClientPrompt.FAILED,
                -> ChromeButton(if (english) "Try again" else "Reintentar", retry)
                SteamClientPrompt.CONNECTING, SteamClientPrompt.DEVICE_CONFIRMATION, SteamClientPrompt.CLOSED -> Unit
            }
        },
        dismissButton = { ChromeButton(if (english) "Close" else "Cerrar", close) },
    )
}

/*
 * Shows a dialog for a runtime prompt, with an optional single-line text field and one button per
 * choice. Pressing a button passes the prompt id, kind, chosen id and current text to onAnswer.
 * Dismiss requests do nothing.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.pelririo.nelkano.domain.RuntimeAnswer
import com.pelririo.nelkano.domain.RuntimePrompt
import com.pelririo.nelkano.domain.SessionReference

@Composable
fun RuntimePromptDialog(session: SessionReference, prompt: RuntimePrompt, message: String?, onAnswer: (RuntimeAnswer) -> Unit) {
    // The text resets to prompt.initial only when the session, prompt id or kind changes, so other
    // recompositions keep what the user typed.
    var value by remember(session, prompt.id, prompt.kind) { mutableStateOf(prompt.initial) }
    PreviewAwareAlertDialog(
        onDismissRequest = {},
        title = { LocalizedText(prompt.title) },
        text = {
            Column {
                if (prompt.message.isNotBlank()) LocalizedText(prompt.message)
                // Only these two kinds get a field. For any other kind, value stays prompt.initial
                // and is still sent with the answer.
                if (prompt.kind == "keyboard" || prompt.kind == "text") {
                    // Input is cut to prompt.maxLength, so pasting "abcdef" with a max of 4 keeps
                    // "abcd". The numeric flag only picks the keyboard type and does not filter
                    // characters.
                    OutlinedTextField(
                        value = value,
                        onValueChange = { value = it.take(prompt.maxLength) },
                        modifier = Modifier.gamepadTextField(),
                        singleLine = true,
                        visualTransformation = if (prompt.password) PasswordVisualTransformation() else VisualTransformation.None,
                        keyboardOptions = KeyboardOptions(keyboardType = if (prompt.numeric) KeyboardType.Number else KeyboardType.Text)
                    )
                }
                // The caller's message appears below the field and is omitted when null.
                message?.let { LocalizedText(it) }
            }
        },
        confirmButton = {
            prompt.choices.forEach { choice ->
                GamepadTextButton(onClick = {
                    onAnswer(RuntimeAnswer(prompt.id, prompt.kind, choice.id, value))
                }
                ) { LocalizedText(choice.label) }
            }
        }
    )
}

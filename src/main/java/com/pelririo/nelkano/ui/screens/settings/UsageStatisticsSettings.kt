/*
 * Renders a Privacy settings row with a usage-statistics switch and a dialog asking whether to
 * share usage statistics, in English or Spanish. Neither composable stores the answer. Each
 * reports it only through its choose callback, so the caller must save it and pass in an updated
 * state. The dialog stays on screen until one of its two buttons calls choose.
 */
package com.pelririo.nelkano.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp

import com.pelririo.nelkano.application.UsageStatisticsState
import com.pelririo.nelkano.ui.components.GamepadTextButton
import com.pelririo.nelkano.ui.components.SettingsRow
import com.pelririo.nelkano.ui.components.SettingsSection
import com.pelririo.nelkano.ui.components.PreviewAwareAlertDialog

@Composable
fun UsageStatisticsSettings(
    english: Boolean,
    state: UsageStatisticsState,
    choose: (Boolean) -> Unit
) {
    // Comparing with true makes a null allowed value, meaning no choice yet, show the switch off,
    // just like false.
    val enabled = state.allowed == true
    SettingsSection(if (english) "Privacy" else "Privacidad")
    // Tapping the row sends the opposite of the shown value, and the switch passes its new checked
    // value to choose, so both report the same boolean.
    SettingsRow(
        title = if (english) "Usage statistics" else "Estadísticas de uso",
        subtitle = "",
        onClick = { choose(!enabled) },
        trailingContent = { Switch(checked = enabled, onCheckedChange = choose) },
        showChevron = false,
    )
}

@Composable
fun UsageStatisticsNotice(
    language: String,
    choose: (Boolean) -> Unit
) {
    // Any language tag starting with "en", such as "en-GB", selects English. Every other value,
    // including an empty one, falls back to Spanish.
    val english = language.startsWith("en")
    // The empty onDismissRequest ignores back presses and taps outside the dialog, so the user
    // must pick one of the buttons.
    PreviewAwareAlertDialog(
        onDismissRequest = {},
        title = {
            Text(if (english) "Will you help us improve Nelkano?" else "¿Nos ayudas a mejorar Nelkano?")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    if (english) {
                        "Knowing how long you play and which systems you use helps us decide what to test first and where to spend more time fixing bugs."
                    } else {
                        "Saber cuánto juegas y qué sistemas usas nos ayuda a decidir qué probar primero y dónde dedicar más tiempo a corregir errores."
                    }
                )
                Text(
                    if (english) {
                        "You can change your choice at any time in Settings → Privacy → Usage statistics."
                    } else {
                        "Puedes cambiar tu elección cuando quieras en Ajustes → Privacidad → Estadísticas de uso."
                    }
                )
                // The policy page address follows the same language choice as the texts.
                val privacyUrl = if (english) {
                    "https://app.example/en/privacy-cookies"
                } else {
                    "https://app.example/privacidad-cookies"
                }
                Text(
                    buildAnnotatedString {
                        // Only the appended label becomes a link, drawn in the theme's primary
                        // colour and underlined. Tapping it opens privacyUrl.
                        withLink(
                            LinkAnnotation.Url(
                                url = privacyUrl,
                                styles = TextLinkStyles(
                                    style = SpanStyle(
                                        color = MaterialTheme.colorScheme.primary,
                                        textDecoration = TextDecoration.Underline
                                    )
                                )
                            )
                        ) {
                            append(if (english) "Privacy policy" else "Política de privacidad")
                        }
                    }
                )
            }
        },
        confirmButton = {
            val share = remember(choose) { { choose(true) } }
            GamepadTextButton(onClick = share) {
                Text(if (english) "Share statistics" else "Compartir estadísticas")
            }
        },
        dismissButton = {
            val dontShare = remember(choose) { { choose(false) } }
            GamepadTextButton(onClick = dontShare) {
                Text(if (english) "Don't share" else "No compartir")
            }
        }
    )
}

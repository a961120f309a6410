/*
 * Translates interface text through the table a module provides in LocalTranslations. localized
 * looks up the literal text, and LocalizedText draws the result with Material Text, passing on
 * every other parameter unchanged. The table is a static composition local, so providing a new
 * table recomposes the whole subtree below it.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The interface translation table a module provides (ExtensionUi.locale()): its "language" entry names the
 * language, and every other entry maps an interface text, as written in the code, to its translation.
 * Null means no translation: texts show as written.
 */
val LocalTranslations: ProvidableCompositionLocal<JsonObject?> = staticCompositionLocalOf { null }

/** [text] in the current translation table, or [text] itself when the table has no entry for it. */
@Composable
fun localized(text: String): String =
    (LocalTranslations.current?.get(text) as? JsonPrimitive)?.takeIf { it.isString }?.content ?: text

/**
 * Both forms compile to localized(String) on the JVM, so the receiver form needs its own JVM name.
 */
@JvmName("localizedReceiver")
@Composable
fun String.localized(): String = localized(this)

/** Text that shows [text] translated through [LocalTranslations]. */
@Composable
fun LocalizedText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    style: TextStyle = LocalTextStyle.current,
) {
    // The defaults match Text's own, so any parameter left out behaves as it does in Text. For
    // example, with the table {"Volver": "Back"}, "Volver" shows "Back" and "Cerrar" stays
    // "Cerrar". An entry that is not a string primitive also falls back to the text as written.
    Text(
        text = localized(text),
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        maxLines = maxLines,
        minLines = minLines,
        style = style,
    )
}

/*
 * Supplies a LegalTextReader backed by the app's bundled assets. It is remembered per
 * AssetManager, so recompositions reuse one reader, and each read opens, fully reads and closes
 * the asset stream.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.io.BufferedReader

@Composable
internal fun rememberLegalTextReader(): LegalTextReader {
    val assets = LocalContext.current.applicationContext.assets
    return remember(assets) {
        object : LegalTextReader {
            /**
             * bufferedReader decodes as UTF-8 by default, and use closes the stream even when
             * reading throws.
             */
            override fun read(path: String): String = assets.open(path).bufferedReader().use(BufferedReader::readText)
        }
    }
}

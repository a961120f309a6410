/*
 * Turns module asset bytes into Compose images with BitmapFactory and into font families with
 * Typeface.
 */
package com.pelririo.nelkano.ui.components

import android.graphics.BitmapFactory
import android.graphics.Typeface
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import java.io.File

/** Decodes a module's PNG/JPEG/WebP bytes; throws IllegalArgumentException when they are no image. */
fun decodeModuleImage(bytes: ByteArray): ImageBitmap =
    requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) { "Not an image" }.asImageBitmap()

/** Loads a module's TTF/OTF bytes as a font family, or null when they are no font. */
fun decodeModuleFont(bytes: ByteArray): FontFamily? = runCatching {
    // Typeface reads fonts from files only, so the bytes go through a temporary file.
    val file = File.createTempFile("module-font", ".ttf")
    // Any exception from writing or loading the font is caught by runCatching, so the function
    // returns null.
    try {
        file.writeBytes(bytes)
        FontFamily(Typeface.createFromFile(file))
    } finally {
        // The temporary file is deleted whether loading succeeds or throws.
        file.delete()
    }
}.getOrNull()

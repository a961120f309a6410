/*
 * Wraps a packed ARGB pixel array of the given size in an ARGB_8888 Android bitmap shown as a
 * Compose ImageBitmap.
 */
package com.pelririo.nelkano.ui.screens.player

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

fun frameImage(width: Int, height: Int, argb: IntArray): ImageBitmap =
    Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).asImageBitmap()

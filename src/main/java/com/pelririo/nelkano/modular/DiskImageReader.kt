/*
 * Reads a whole disk image from a content Uri through the activity's content resolver.
 */
package com.pelririo.nelkano.modular

import android.net.Uri

import com.pelririo.nelkano.application.readSessionDiskImage

internal class DiskImageReader(
  private val activity: MainActivity,
  private val uri: Uri
) {
  operator fun invoke(): ByteArray {
    // A null stream fails at once with IllegalStateException, and use closes the stream even if
    // reading throws.
    val input = checkNotNull(activity.contentResolver.openInputStream(uri)) {
      "No se pudo leer el disco"
    }
    return input.use { readSessionDiskImage(it) }
  }
}

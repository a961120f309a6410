/*
 * Opens an RTP ZIP that the user chose in the file picker, as a stream from the application's
 * ContentResolver.
 */
package com.pelririo.nelkano.platform.android

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.pelririo.nelkano.domain.ResourceRef
import java.io.InputStream

internal class AndroidRpgRtpSource(context: Context) {
    private val resolver = context.applicationContext.contentResolver

    fun open(reference: ResourceRef): InputStream {
        val uri = Uri.parse(reference.value)
        // Only content URIs pass, so file paths or other schemes fail with
        // IllegalArgumentException.
        require(uri.scheme == "content") { "Selecciona el ZIP RTP mediante el selector de archivos." }
        // openInputStream can return null; closing the returned stream is left to the caller.
        return checkNotNull(resolver.openInputStream(uri)) { "No se puede leer el ZIP RTP seleccionado." }
    }
}

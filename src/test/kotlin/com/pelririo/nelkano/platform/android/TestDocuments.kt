package com.pelririo.nelkano.platform.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows

/** Test-only document provider: serves files the test writes, as a picker would hand them over. */
class TestDocuments : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        val file = file(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name }.toTypedArray())
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    private fun file(uri: Uri) = File(root, requireNotNull(uri.lastPathSegment))

    companion object {
        lateinit var root: File

        /** Registers the provider and returns a function that publishes a file under [name]. */
        fun install(directory: File): (String, ByteArray) -> Uri {
            root = directory.apply { mkdirs() }
            Robolectric.setupContentProvider(TestDocuments::class.java, "test.documents")
            val resolver = Shadows.shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            return { name, bytes ->
                val file = File(root, name).apply { writeBytes(bytes) }
                // Streams are handed out directly: Robolectric cannot close a provider's file
                // descriptor on this JVM without opening java.io.
                Uri.parse("content://test.documents/${Uri.encode(name)}").also { uri ->
                    resolver.registerInputStreamSupplier(uri) { file.inputStream() }
                }
            }
        }
    }
}

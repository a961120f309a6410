/*
 * Turns a module document request into a system document picker, which creates a file for export
 * and opens an existing one otherwise, but only after moduleDocuments.launched accepts the
 * request.
 */
package com.pelririo.nelkano.modular

import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

import com.pelririo.nelkano.platform.android.AndroidModuleDocuments

import kotlinx.coroutines.flow.FlowCollector

internal class ModuleDocumentSink(
    private val moduleDocuments: AndroidModuleDocuments,
    private val activity: MainActivity,
    private val documentPicker: ActivityResultLauncher<Intent>
) : FlowCollector<AndroidModuleDocuments.Request> {
    override suspend fun emit(value: AndroidModuleDocuments.Request) {
        // When launched returns false, no picker opens and moduleDocumentRequest keeps its
        // previous value.
        if (moduleDocuments.launched(value)) {
            activity.moduleDocumentRequest = value
            val intent = Intent(
                if (value.export) {
                    Intent.ACTION_CREATE_DOCUMENT
                } else {
                    Intent.ACTION_OPEN_DOCUMENT
                }
            )
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(value.mimeType)
            // Only the create action takes EXTRA_TITLE, as the suggested file name.
            if (value.export) {
                intent.putExtra(Intent.EXTRA_TITLE, value.name)
            }
            documentPicker.launch(intent)
        }
    }
}

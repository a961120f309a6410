/*
 * Forwards every module document request to one ModuleDocumentSink that is built with the same
 * moduleDocuments instance, so the sink can check each request before it opens a picker; suspends
 * until the flow ends.
 */
package com.pelririo.nelkano.modular

import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

import com.pelririo.nelkano.platform.android.AndroidModuleDocuments

internal class ModuleDocumentCollector(
    private val moduleDocuments: AndroidModuleDocuments,
    private val activity: MainActivity,
    private val documentPicker: ActivityResultLauncher<Intent>
) {
    suspend operator fun invoke() {
        moduleDocuments.requests.collect(
            collector = ModuleDocumentSink(
                moduleDocuments = moduleDocuments,
                activity = activity,
                documentPicker = documentPicker
            )
        )
    }
}

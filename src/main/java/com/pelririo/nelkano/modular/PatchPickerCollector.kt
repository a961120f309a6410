/*
 * Listens on the patch selections flow and, for each signal, launches the patch picker through one
 * PatchPickerSink; suspends until that flow completes.
 */
package com.pelririo.nelkano.modular

import androidx.activity.result.ActivityResultLauncher

import com.pelririo.nelkano.platform.android.AndroidPatchOperations

internal class PatchPickerCollector(
    private val patches: AndroidPatchOperations,
    private val patchPicker: ActivityResultLauncher<Array<String>>
) {
    suspend operator fun invoke() {
        patches.selections.collect(
            collector = PatchPickerSink(patchPicker = patchPicker)
        )
    }
}

package com.pelririo.nelkano.modular

import androidx.activity.result.ActivityResultLauncher

import kotlinx.coroutines.flow.FlowCollector

internal class PatchPickerSink(
    private val patchPicker: ActivityResultLauncher<Array<String>>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        patchPicker.launch(arrayOf("*/*"))
    }
}

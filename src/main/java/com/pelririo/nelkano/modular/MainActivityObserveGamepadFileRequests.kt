package com.pelririo.nelkano.modular

import androidx.activity.result.ActivityResultLauncher
import com.pelririo.nelkano.platform.android.AndroidGamepadProfileFiles

/*
 * Remembers each gamepad profile file request and opens the matching export or import picker.
 */
internal suspend fun MainActivity.observeGamepadFileRequests(
    gamepadFiles: AndroidGamepadProfileFiles,
    profileExport: ActivityResultLauncher<String>,
    profileImport: ActivityResultLauncher<Array<String>>
) = gamepadFiles.requests.collect { request ->
    gamepadFileRequest = request
    // The request is stored before launching so the picker result can be matched to it. Export
    // proposes a file name, and import also accepts plain text and octet-stream files.
    if (request.export) profileExport.launch("nelkano-mando.json")
    else profileImport.launch(
        arrayOf("application/json", "text/plain", "application/octet-stream")
    )
}

package com.pelririo.nelkano.modular

import androidx.activity.result.ActivityResultLauncher
import com.pelririo.nelkano.platform.android.AndroidAccountGateway

/*
 * Opens the image picker for every avatar image request from the account gateway.
 */
internal suspend fun observeAvatarRequests(
    account: AndroidAccountGateway,
    avatarPicker: ActivityResultLauncher<Array<String>>
) = account.imageRequests.collect {
    // Each emitted request opens a new picker, and only PNG, JPEG and WebP images can be chosen.
    avatarPicker.launch(arrayOf("image/png", "image/jpeg", "image/webp"))
}

/*
 * Embeds the native view registered under a surface reference's id into Compose.
 */
package com.pelririo.nelkano.modular

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.pelririo.nelkano.adapters.cores.AndroidRuntimeViews
import com.pelririo.nelkano.domain.SurfaceReference

@Composable
internal fun SurfaceViewHost(ref: SurfaceReference, modifier: Modifier) {
    // Keying on the id rebuilds the AndroidView when the id changes, so the factory looks up the
    // new view.
    key(ref.id) {
        AndroidView(
            factory = { context -> AndroidRuntimeViews.find(ref.id) ?: View(context) },
            modifier = modifier,
            update = { AndroidRuntimeViews.configure(ref) },
        )
    }
}

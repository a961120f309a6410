/*
 * Draws a module's icon at the given opacity in one of three forms: the bundled screens image for
 * "standard:screens", a bare ModuleIcon for listed overlay assets of the "nelkano.basics" module,
 * or otherwise a ModuleIcon centred over the bundled button-frame image. Alpha is always applied
 * through the caller's modifier, and label becomes the icon's content description.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.ModuleId
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.emu_runtime_button_frame
import com.pelririo.nelkano.ui.resources.emu_runtime_screens
import org.jetbrains.compose.resources.painterResource

@Composable
fun SystemModuleIcon(
    extensions: ExtensionUi,
    moduleId: ModuleId,
    icon: String?,
    label: String,
    modifier: Modifier = Modifier,
    opacity: Float = 0.78f,
) {
    // Overlay assets that are drawn without a frame; they are only checked for the basics module.
    val overlayIcons = setOf(
        "assets/pause.png",
        "assets/fullscreen.png",
        "assets/stretch.png",
        "assets/save.png",
        "assets/load.png",
        "assets/capture.png",
    )
    // "standard:screens" is tested first, so it gets the bundled image whatever the module is.
    when {
        icon == "standard:screens" ->
            Image(
                painter = painterResource(Res.drawable.emu_runtime_screens),
                contentDescription = label,
                modifier = modifier.alpha(opacity),
            )
        // A null icon is never in the set, so it falls through to the framed branch.
        moduleId.value == "nelkano.basics" && icon in overlayIcons ->
            ModuleIcon(
                extensions,
                moduleId,
                icon,
                contentDescription = label,
                modifier = modifier.alpha(opacity),
                systemIcon = true,
            )
        // Other icons are drawn inside the standard button frame.
        else -> Box(modifier = modifier.alpha(opacity), contentAlignment = Alignment.Center) {
            // The frame is decorative, so it has no content description, and it is drawn first so
            // the icon lies on top.
            Image(
                painter = painterResource(Res.drawable.emu_runtime_button_frame),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
            // Sized to 62% of the box, so in a 48dp box the icon spans about 29.8dp.
            ModuleIcon(
                ui = extensions,
                moduleId = moduleId,
                icon = icon,
                contentDescription = label,
                modifier = Modifier.fillMaxSize(0.62f),
                systemIcon = true,
            )
        }
    }
}

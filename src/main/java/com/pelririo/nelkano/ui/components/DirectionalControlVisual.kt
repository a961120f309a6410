/*
 * Draws two static on-screen control previews: a four-way directional pad built from a center
 * square and four edge buttons, and a joystick image with its knob layered in the middle. Both
 * fill their parent and size their parts from the available space, so they scale with whatever
 * slot holds them. Neither takes input or holds state.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.emu_joystick_background
import com.pelririo.nelkano.ui.resources.emu_joystick_input
import com.pelririo.nelkano.ui.resources.ui_chevron
import com.pelririo.nelkano.ui.theme.NelkanoColors
import org.jetbrains.compose.resources.painterResource

@Composable
internal fun DirectionalControlVisual() {
    // Alignment, chevron rotation and outer-corner shape of each direction button
    val buttons = listOf(
        Triple(Alignment.TopCenter, -90f, RoundedCornerShape(topStart = 7.dp, topEnd = 7.dp)),
        Triple(Alignment.BottomCenter, 90f, RoundedCornerShape(bottomStart = 7.dp, bottomEnd = 7.dp)),
        Triple(Alignment.CenterStart, 180f, RoundedCornerShape(topStart = 7.dp, bottomStart = 7.dp)),
        Triple(Alignment.CenterEnd, 0f, RoundedCornerShape(topEnd = 7.dp, bottomEnd = 7.dp)),
    )
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Sizes come from the smaller side so the pad keeps its proportions; in a 200×300 dp slot
        // the center and each button are 68 dp, and the chevron is about 29 dp (68 × 0.43).
        val centerSize = minOf(maxWidth, maxHeight) * 0.34f
        val buttonSize = centerSize
        val iconSize = buttonSize * 0.43f

        // The center square is drawn first, so the buttons composed after it in the same Box paint
        // over it where they meet. In a square slot, three 0.34 spans add up to 1.02, so each
        // button overlaps the center by about 1% of the side (2 dp at 200 dp).
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(centerSize)
                .background(NelkanoColors.background.copy(alpha = 0.9f))
                .border(1.dp, NelkanoColors.border),
        )

        // Buttons align to the edges of the whole slot, not to the center square, so in a
        // non-square slot the gap to the center grows along the longer axis. Only their outer
        // corners are rounded.
        buttons.forEach { (alignment, rotation, shape) ->
            Box(
                modifier = Modifier
                    .size(buttonSize)
                    .align(alignment)
                    .background(NelkanoColors.surfaceSoft, shape)
                    .border(1.dp, NelkanoColors.border, shape),
                contentAlignment = Alignment.Center,
            ) {
                // Each rotation is relative to the end-side button, which shows the chevron
                // unturned at 0°.
                InterfaceIcon(
                    Res.drawable.ui_chevron,
                    null,
                    modifier = Modifier
                        .size(iconSize)
                        .rotate(rotation),
                )
            }
        }
    }
}

@Composable
internal fun JoystickPreviewVisual() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(Res.drawable.emu_joystick_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
        // fillMaxSize(0.5f) takes half the width and half the height, and the Box's center
        // alignment keeps this knob layer over the middle of the background.
        Image(
            painter = painterResource(Res.drawable.emu_joystick_input),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(0.5f),
        )
    }
}

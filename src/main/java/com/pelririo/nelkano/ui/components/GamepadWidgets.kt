/*
 * Wraps Material 3 controls so each can be driven by a gamepad as well as by touch. Each control's
 * modifier is extended with gamepadFocus, which is given as its activation action the same
 * callback the control runs on a tap, so both inputs reach one handler. Controls that react to
 * directions also pass an onAdjust callback that returns true when it handles an action. The
 * dropdown menu places its items inside a modal GamepadUiLayer, whose back action dismisses the
 * menu. Text fields get a FocusRequester so that activating them focuses the field and opens the
 * software keyboard.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.GamepadUiAction
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

/**
 * onNavigate becomes the onAdjust handler; its default returns false for every action.
 */
@Composable
fun GamepadTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    onNavigate: (GamepadUiAction) -> Boolean = { false },
    content: @Composable RowScope.() -> Unit
) {
    TextButton(
        onClick = onClick,
        enabled = enabled,
        contentPadding = contentPadding,
        modifier = modifier.gamepadFocus(
            onActivate = onClick,
            enabled = enabled,
            onAdjust = onNavigate
        ),
        content = content
    )
}

@Composable
fun GamepadCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Gamepad activation sends the inverse of the current state, e.g. checked = true calls
    // onCheckedChange(false). The lambda is remembered with checked as a key, so after each change
    // it captures the new state instead of sending the first inverted value again.
    Checkbox(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        modifier = modifier.gamepadFocus(
            onActivate = remember(checked, onCheckedChange) { { onCheckedChange(!checked) } },
            enabled = enabled
        )
    )
}

@Composable
fun GamepadRadioButton(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    RadioButton(
        selected = selected,
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.gamepadFocus(
            onActivate = onClick,
            enabled = enabled
        )
    )
}

@Composable
fun GamepadDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // With no width the menu sizes itself between 200 and 360 dp and has no offset. A given width
    // fixes the menu to that size and moves it 4 dp down. In both cases the height is capped at
    // 320 dp, beyond which the menu scrolls.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier
            .then(
                if (width == null) {
                    Modifier.widthIn(min = 200.dp, max = 360.dp)
                } else {
                    Modifier.width(width)
                }
            )
            .heightIn(max = 320.dp),
        offset = DpOffset(0.dp, if (width == null) 0.dp else 4.dp),
        shape = SkinShape(8.dp),
        containerColor = NelkanoColors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, NelkanoColors.border),
        content = {
            val popupModifier = GamepadPopupInputModifier()
            GamepadUiLayer(modal = true, onBack = onDismissRequest) {
                // The modal layer's back action calls onDismissRequest, so the gamepad back action
                // closes the menu just as a tap outside it does. popupModifier is created inside
                // the menu's content, so it applies only to the column of items.
                Column(
                    modifier = popupModifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    content()
                }
            }
        }
    )
}

@Composable
fun GamepadDropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    selected: Boolean = false
) {
    // padding comes before background, so the selected highlight is inset 6 dp from the menu
    // edges. The semantics flag exposes the selected state to accessibility services, since a
    // background colour alone does not.
    val itemModifier = modifier
        .padding(horizontal = 6.dp)
        .heightIn(min = 48.dp)
        .background(
            color = if (selected) NelkanoColors.primarySoft else Color.Transparent,
            shape = SkinShape(6.dp)
        )
        .semantics { this.selected = selected }
        .gamepadFocus(
            onActivate = onClick,
            enabled = enabled
        )

    DropdownMenuItem(
        text = text,
        onClick = onClick,
        leadingIcon = leadingIcon,
        // Without an explicit trailing icon, a selected item shows a check mark
        trailingIcon = trailingIcon ?: selected.takeIf { it }?.let {
            { Text("✓", color = if (enabled) NelkanoColors.primary else NelkanoColors.disabled) }
        },
        enabled = enabled,
        modifier = itemModifier,
        colors = MenuDefaults.itemColors(
            textColor = NelkanoColors.text,
            leadingIconColor = NelkanoColors.text,
            trailingIconColor = NelkanoColors.primary,
            disabledTextColor = NelkanoColors.disabled,
            disabledLeadingIconColor = NelkanoColors.disabled,
            disabledTrailingIconColor = NelkanoColors.disabled
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    )
}

/**
 * composed gives each field that uses this modifier its own FocusRequester, and reads the keyboard
 * controller from the composition where the modifier is applied. focusRequester is attached after
 * gamepadFocus, on the same chain.
 */
fun Modifier.gamepadTextField(): Modifier = composed {
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    gamepadFocus(
        onActivate = remember(keyboard) {
            {
                // Focus is requested before the keyboard is shown, so the keyboard opens with this
                // field already focused. keyboard can be null, and then only focus changes.
                focusRequester.requestFocus()
                keyboard?.show()
            }
        }
    ).focusRequester(focusRequester)
}

@Composable
fun GamepadVolumeSlider(
    volume: Int,
    onVolume: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Slider values are floats within 0..100, and toInt truncates them, e.g. dragging to 42.7
    // reports 42.
    Slider(
        value = volume.toFloat(),
        onValueChange = { onVolume(it.toInt()) },
        valueRange = 0f..100f,
        thumb = {
            SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() })
        },
        track = { sliderState ->
            SliderDefaults.Track(sliderState = sliderState)
        },
        modifier = modifier.gamepadFocus(
            onAdjust = remember(volume, onVolume) {
                { action ->
                    when (action) {
                        // LEFT and RIGHT move the volume in steps of 5 and stop at the bounds,
                        // e.g. 3 becomes 0 and 98 becomes 100. They return true to mark the action
                        // as handled, while every other action returns false.
                        GamepadUiAction.LEFT -> {
                            onVolume((volume - 5).coerceAtLeast(0))
                            true
                        }

                        GamepadUiAction.RIGHT -> {
                            onVolume((volume + 5).coerceAtMost(100))
                            true
                        }

                        else -> false
                    }
                }
            }
        )
    )
}

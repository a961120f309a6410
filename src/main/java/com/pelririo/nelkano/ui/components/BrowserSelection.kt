/*
 * Provides the selection-mode chrome for browser lists, with no state of its own.
 * BrowserSelectionHeader shows the count and close and select-all buttons, and hands each tap to
 * the caller's callbacks. SelectionActionsPanel is a scrollable bottom sheet that hosts the
 * caller's content. It is lifted by the LocalBottomNavigationOverlap value. SelectionActionRow is
 * a single tappable row meant to be placed in that content, and it remembers one click lambda
 * shared by its touch and gamepad handlers.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_add
import org.jetbrains.compose.resources.painterResource
import com.pelririo.nelkano.ui.resources.ui_chevron
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import com.pelririo.nelkano.ui.theme.mixSurface

/* Header compacto que aparece sobre las listas cuando hay una selección activa.
 * El botón de cerrar termina la selección y "Seleccionar todo" queda en la
 * otra esquina. */
@Composable
fun BrowserSelectionHeader(
    count: Int,
    allSelected: Boolean,
    onClose: () -> Unit,
    onToggleAll: () -> Unit,
    canSelectAll: Boolean,
    closeEnabled: Boolean = true,
    /** Indica si los elementos seleccionados son imágenes; cambia el género
     *  de los textos del contador. */
    images: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .padding(horizontal = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GamepadTextButton(
            onClick = onClose,
            modifier = Modifier
                .size(28.dp)
                .semantics { contentDescription = "Terminar selección" },
            enabled = closeEnabled,
            contentPadding = PaddingValues(0.dp),
        ) {
            // The ui_add drawable is drawn rotated 45 degrees as the close glyph. Its
            // contentDescription is null because the enclosing button already carries the
            // "Terminar selección" semantics.
            Icon(
                painter = painterResource(Res.drawable.ui_add),
                contentDescription = null,
                tint = NelkanoColors.text,
                modifier = Modifier
                    .size(14.dp)
                    .graphicsLayer(rotationZ = 45f),
            )
        }
        // The `when` takes the first matching branch, so a count of 1 is caught before the plural
        // branches. A count of 0 falls through to the plural form.
        val selectedText =
            when {
                images && count == 1 -> "1 seleccionada"
                // Only the plural image text goes through localized() before substitution. For
                // example, count = 3 gives localized("{count} seleccionadas") with "{count}"
                // replaced by "3". The other three strings are passed to LocalizedText as built.
                images -> localized("{count} seleccionadas").replace("{count}", count.toString())
                count == 1 -> "1 seleccionado"
                else -> "$count seleccionados"
            }
        // weight(1f) makes the counter take all leftover width, which pushes the toggle button to
        // the far end of the row.
        LocalizedText(
            text = selectedText,
            modifier = Modifier.weight(1f),
            color = NelkanoColors.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.sp,
        )
        GamepadTextButton(
            onClick = onToggleAll,
            enabled = canSelectAll,
            contentPadding = PaddingValues(0.dp),
        ) {
            LocalizedText(
                text = if (allSelected) "Deseleccionar todo" else "Seleccionar todo",
                fontSize = 11.sp,
                letterSpacing = 0.sp,
            )
        }
    }
}

/* Panel inferior con las esquinas superiores redondeadas que agrupa las
 * acciones de la selección. `showHeading = true` añade el título
 * "ACCIONES DE SELECCIÓN". */
@Composable
fun SelectionActionsPanel(
    modifier: Modifier = Modifier,
    showHeading: Boolean = true,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    // The overlap is applied as bottom padding before the caller's modifier in the chain. Any
    // padding the caller adds therefore stacks inside this offset instead of replacing it.
    val bottomDock = LocalBottomNavigationOverlap.current
    Surface(
        modifier = Modifier
            .padding(bottom = bottomDock)
            .then(modifier)
            .fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 17.dp, topEnd = 17.dp),
        color = mixSurface(NelkanoColors.surface, NelkanoColors.surfaceSoft, 0.35f),
        border = BorderStroke(1.dp, mixSurface(NelkanoColors.border, NelkanoColors.text, 0.16f)),
    ) {
        // The padding is switched as a set. With the heading it is 10/8/10/2 dp
        // (start/top/end/bottom), because the heading brings its own 5 dp bottom gap. Without it
        // the padding is 12/9/12/9 dp.
        Column(
            modifier = Modifier
                .gamepadVerticalScroll(rememberScrollState())
                .padding(
                start = if (showHeading) 10.dp else 12.dp,
                top = if (showHeading) 8.dp else 9.dp,
                end = if (showHeading) 10.dp else 12.dp,
                bottom = if (showHeading) 2.dp else 9.dp,
            ),
        ) {
            if (showHeading) {
                LocalizedText(
                    text = "ACCIONES DE SELECCIÓN",
                    modifier = Modifier.padding(start = 5.dp, top = 2.dp, bottom = 5.dp),
                    color = NelkanoColors.muted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The 8 dp spacing applies only between the caller's action rows. It does not apply
            // between the heading and the first row, which sit in the outer column.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                content()
            }
        }
    }
}

/* Fila de acción dentro del panel de selección. `centered` la muestra más baja
 * y con texto centrado; por defecto el texto va a la izquierda con una flecha a
 * la derecha. `visuallyEnabled` controla el aspecto y si la fila es enfocable y
 * pulsable; `enabled` decide si el clic ejecuta `onClick`. */
@Composable
fun SelectionActionRow(
    label: String,
    enabled: Boolean,
    destructive: Boolean = false,
    onClick: () -> Unit,
    centered: Boolean = false,
    visuallyEnabled: Boolean = enabled,
    icon: @Composable (Color) -> Unit,
) {
    /* con visuallyEnabled = false se ignora destructive y se usa el color
     * deshabilitado. */
    val tint = when {
        !visuallyEnabled -> NelkanoColors.disabled
        destructive -> MaterialTheme.colorScheme.error
        else -> NelkanoColors.text
    }
    // The same shape object feeds both clip and border, so the background and the outline share
    // one corner radius.
    val shape = SkinShape(10.dp)
    // Keying remember on enabled and onClick rebuilds the lambda when either changes, so a stale
    // callback is never kept. With visuallyEnabled = true and enabled = false, the row stays
    // focusable and pressable, but this lambda skips onClick.
    val clickAction = remember(enabled, onClick) { { if (enabled) onClick() } }
    // Clip comes before background so the fill follows the rounded shape. Padding comes last, so
    // the click and focus area covers the full row including its horizontal insets.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (centered) 29.dp else 37.dp)
            .clip(shape)
            .background(if (centered) NelkanoColors.surfaceSoft else NelkanoColors.surface)
            .border(1.dp, mixSurface(NelkanoColors.surface, NelkanoColors.border, 0.73f), shape)
            .gamepadFocus(clickAction, enabled = visuallyEnabled)
            .clickable(enabled = visuallyEnabled, role = Role.Button, onClick = clickAction)
            .padding(horizontal = 7.dp),
        horizontalArrangement = if (centered) Arrangement.Center else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon slot receives the same tint as the label, so disabled and destructive states
        // colour both alike.
        icon(tint)
        Spacer(Modifier.width(6.dp))
        // In the default layout weight(1f) stretches the label and pushes the chevron to the right
        // edge. When centered it wraps its text, letting Arrangement.Center centre icon and label
        // together.
        LocalizedText(
            text = label,
            modifier = if (centered) Modifier else Modifier.weight(1f),
            color = tint,
            fontSize = if (centered) 10.sp else 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.sp,
        )
        if (!centered) {
            // The chevron follows the row tint only when destructive, so a destructive row that is
            // not visuallyEnabled shows it in the disabled colour. Otherwise it uses primary even
            // when the row looks disabled.
            InterfaceIcon(
                resource = Res.drawable.ui_chevron,
                label = null,
                modifier = Modifier.size(12.dp),
                tint = if (destructive) tint else NelkanoColors.primary,
            )
        }
    }
}

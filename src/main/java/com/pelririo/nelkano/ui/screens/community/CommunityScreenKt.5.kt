package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.ui.components.GamepadDropdownMenuItem
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import org.jetbrains.compose.resources.DrawableResource

// Menu entries for picking the game a post belongs to; choosing one closes the menu.
@Composable private fun ColumnScope.PostGameDropdown(
    games: List<GameDescriptor>,
    currentGame: MutableState<CommunityGame?>,
    menuOpen: MutableState<Boolean>
) {
    // The generic entry stands for no game and is stored as null, so it is marked selected
    // whenever no game is chosen.
    GamepadDropdownMenuItem(
        text = {
            LocalizedText(
                CommunityStrings.GENERIC_GAME,
                fontSize = 11.sp
            )
        },
        onClick = {
            currentGame.value = null
            menuOpen.value = false
        },
        selected = currentGame.value == null
    )
    // Each game is matched by comparing its communityGame() with the current value, so the mark
    // follows that value rather than the descriptor.
    games.forEach { game ->
        GamepadDropdownMenuItem(
            text = {
                LocalizedText(game.title)
            },
            onClick = {
                currentGame.value = game.communityGame()
                menuOpen.value = false
            },
            selected = game.communityGame() == currentGame.value
        )
    }
}

/**
 * One radio-style option: the whole row is the click target, and both gamepad focus and the
 * selectable modifier call the same onChoose.
 */
@Composable private fun CommunityAudienceChoice(label: String, selected: Boolean, icon: DrawableResource?, onChoose: () -> Unit) {
    Row(
        modifier = Modifier
            .heightIn(min = 30.dp)
            .communityCard(radius = 9.dp, color = if (selected) NelkanoColors.primarySoft else NelkanoColors.surfaceSoft)
            .gamepadFocus(onClick = onChoose)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onChoose)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val shape = SkinShape(8.dp)
        Box(
            Modifier
                .size(12.dp)
                .border(1.dp, if (selected) NelkanoColors.primary else NelkanoColors.muted, shape),
            contentAlignment = Alignment.Center
        ) {
            // The inner 6 dp dot, centred in the 12 dp ring, appears only when selected, so an
            // unselected choice shows just the empty ring like a radio button.
            if (selected) Box(Modifier.size(6.dp).background(NelkanoColors.primary, shape))
        }
        // A null icon draws nothing and leaves only the ring and label.
        icon?.let { InterfaceIcon(it, null, Modifier.size(13.dp), NelkanoColors.text) }
        LocalizedText(label, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

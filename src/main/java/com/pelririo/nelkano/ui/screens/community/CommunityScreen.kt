package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityAccess
import com.pelririo.nelkano.application.CommunityAgeStatus
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.pageContentPadding
import com.pelririo.nelkano.ui.theme.NelkanoColors
import kotlinx.coroutines.launch

/**
 * Chooses among three screens: the age gate for signed-in users who are not confirmed adults, the
 * sign-in or authorize card while access is not CONNECTED, or the feed.
 */
@Composable
fun CommunityScreen(
    community: Community,
    games: List<GameDescriptor>,
    gallery: GalleryOwner?,
    publishRequest: CommunityPublishRequest?,
    onPublishRequestConsumed: () -> Unit,
    onSignIn: () -> Unit,
    onMessages: () -> Unit,
    onGallery: () -> Unit,
    onFriends: () -> Unit,
    onEditProfile: () -> Unit,
    profileEditorOpen: Boolean,
    onChat: (ChatFriend) -> Unit,
    onBackChanged: (() -> Unit) -> Unit = {},
    openProfileRequested: Boolean = false,
    onProfileRequestConsumed: () -> Unit = {}
) {
    val access by community.access.collectAsState()
    val identity by community.identity.collectAsState()
    val authorizationError by community.authorizationError.collectAsState()
    val scope = rememberCoroutineScope()

    // Keyed on identity so a new sign-in starts with no age, no errors and a zero retry counter
    // instead of inheriting the previous user's status.
    var localError by remember(identity) { mutableStateOf<String?>(null) }
    var age by remember(identity) { mutableStateOf<CommunityAgeStatus?>(null) }
    var ageError by remember(identity) { mutableStateOf<String?>(null) }
    var ageRetry by remember(identity) { mutableIntStateOf(0) }

    // Re-check the age status whenever the identity changes or the user asks to retry.
    LaunchedEffect(identity, ageRetry) {
        // A signed-out user skips the age check and goes straight to the access card below.
        if (identity != null) {
            ageError = null
            // The age is only assigned on success; on failure it keeps its previous value, so the
            // screen shows the retry card only while ageError is set.
            report({ age = community.ageStatus() }, { ageError = it })
        }
    }

    // Signed-in users only reach the feed once they are confirmed as adults.
    if (identity != null && age != CommunityAgeStatus.ADULT) {
        val uriHandler = LocalUriHandler.current
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pageContentPadding(20.dp, 20.dp)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier
                    .communityCard()
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                LocalizedText("Comunidad", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                when (age) {
                    CommunityAgeStatus.UNDERAGE -> LocalizedText(
                        "Todavía no tienes 18 años. Podrás entrar en Comunidad cuando los cumplas."
                    )

                    CommunityAgeStatus.MISSING -> {
                        LocalizedText("Añade tu fecha de nacimiento en tu perfil para acceder a Comunidad.")
                        CommunityAction(
                            text = "Ir a mi perfil",
                            onClick = { uriHandler.openUri("https://korvelo.example/user") },
                            primary = true
                        )
                        // Incrementing ageRetry changes a LaunchedEffect key, which restarts the
                        // age check even when the identity is unchanged.
                        CommunityAction(
                            text = "Volver a comprobar",
                            onClick = { ageRetry++ }
                        )
                    }

                    else -> if (ageError == null) {
                        CircularProgressIndicator()
                    } else {
                        LocalizedText("No se pudo comprobar el acceso a Comunidad.")
                        CommunityAction(
                            text = "Volver a comprobar",
                            onClick = { ageRetry++ }
                        )
                    }
                }
            }
        }
        // Returning here keeps the authorization card and the feed from composing until the age
        // check reports ADULT, so an unknown or failed status never falls through to the feed.
        return
    }

    if (access != CommunityAccess.CONNECTED) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pageContentPadding(20.dp, 20.dp)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier
                    .communityCard()
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                LocalizedText("Comunidad", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                LocalizedText(
                    if (access == CommunityAccess.SIGN_IN) {
                        "Inicia sesión para ver Comunidad."
                    } else {
                        "Autoriza Comunidad con tu cuenta de Korvelo."
                    },
                    color = NelkanoColors.muted
                )
                (authorizationError ?: localError)?.let {
                    LocalizedText(
                        text = it,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                CommunityAction(
                    text = if (access == CommunityAccess.SIGN_IN) "Iniciar sesión" else "Autorizar en korvelo.example",
                    onClick = {
                        if (access == CommunityAccess.SIGN_IN) {
                            onSignIn()
                        } else {
                            // Authorization runs in the screen's coroutine scope, so leaving the
                            // screen cancels it; a failure only sets localError and leaves access
                            // unchanged.
                            scope.launch { report({ community.authorize() }, { localError = it }) }
                        }
                    },
                    primary = true
                )
            }
        }
    } else {
        // Keying the feed on identity discards all of its remembered state when the signed-in user
        // changes, so nothing from the previous account is reused.
        key(identity) {
            CommunityFeedView(
                community,
                games,
                gallery,
                publishRequest,
                onPublishRequestConsumed,
                onMessages,
                onGallery,
                onFriends,
                onEditProfile,
                profileEditorOpen,
                onChat,
                onBackChanged,
                openProfileRequested,
                onProfileRequestConsumed
            )
        }
    }
}

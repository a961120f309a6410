package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityComment
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityProfile
import com.pelririo.nelkano.application.CommunityReportKind
import com.pelririo.nelkano.application.CommunityReportTarget
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.gamepadVerticalScroll
import com.pelririo.nelkano.ui.components.pageGradient
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_send
import kotlinx.coroutines.launch

// Post detail view: the post itself, its comments, the input for a new comment
// and the report dialog.
@Composable
private fun CommunityPostDetail(
    community: Community,
    post: CommunityPost,
    close: () -> Unit,
    onAuthor: (CommunityProfile) -> Unit,
    onGame: (CommunityGame) -> Unit,
    onChanged: () -> Unit,
    owned: Boolean,
    onDeleted: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var comments by remember { mutableStateOf<List<CommunityComment>>(emptyList()) }
    var draft by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on post.id, so a different post opened in the same slot starts with no report dialog
    // open. The other state here is not keyed and carries over.
    var reportTarget by remember(post.id) { mutableStateOf<CommunityReportTarget?>(null) }
    var busy by remember { mutableStateOf(false) }
    val viewerId by community.identity.collectAsState()

    // Comments are fetched again each time post.id changes. Until the fetch finishes the list
    // stays empty, and a failure only sets the error text.
    LaunchedEffect(post.id) { report(load = { comments = community.comments(post) }, onError = { error = it }) }

    Column(
        Modifier.fillMaxSize().pageGradient(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CommunityHeader(
            title = "Publicación",
            close = close,
            trailing = {
                if (!owned && community.supportsReports) {
                    // The post-level report action is hidden on the viewer's own posts and when
                    // the community has no report support.
                    CommunityAction("Denunciar", {
                        // Posts are reported by nodeId as a string, while comments use their id.
                        reportTarget = CommunityReportTarget(CommunityReportKind.POST, post.nodeId.toString())
                    }, destructive = true)
                }
            },
        )
        Column(
            Modifier.weight(1f).gamepadVerticalScroll(rememberScrollState()).padding(horizontal = 12.dp).padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            CommunityPostCard(community, post, null, { onAuthor(post.author) }, onGame, owned, onDeleted)
            LocalizedText("Comentarios", Modifier.padding(top = 3.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            comments.forEach { comment ->
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    CommunityInitial(comment.author.name, comment.author.avatarColor)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        LocalizedText(comment.author.name, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        LocalizedText(comment.body, fontSize = 13.sp, lineHeight = 17.sp)
                    }
                    // A comment gets a report action only when its author uid differs from the
                    // current identity. If the identity is null, every comment shows the action.
                    if (community.supportsReports && comment.author.uid != viewerId) {
                        CommunityAction("Denunciar comentario", {
                            reportTarget = CommunityReportTarget(CommunityReportKind.COMMENT, comment.id)
                        }, destructive = true)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                CommunityInput(draft, { draft = it }, "Escribe un comentario", Modifier.weight(1f))
                CommunityIconButton(
                    "Añadir comentario",
                    Res.drawable.ui_send,
                    onClick = {
                        scope.launch {
                            // busy disables the send button while the request runs, so a second
                            // tap cannot post the same draft twice.
                            busy = true
                            // The draft is cleared only after community.comment returns, so a
                            // failed send keeps the text for another try. The list is then fetched
                            // again rather than appended to locally, and onChanged tells the
                            // parent that the comment count has changed.
                            report(load = {
                                community.comment(post, draft.trim())
                                draft = ""
                                comments = community.comments(post)
                                onChanged()
                            }, onError = { error = it })
                            // This runs after report returns, whether the load succeeded or
                            // failed.
                            busy = false
                        }
                    },
                    enabled = !busy && draft.isNotBlank(),
                    size = 33.dp,
                )
            }
            // The error stays visible until the next one replaces it, because nothing resets it to
            // null.
            error?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
        }
    }
    // The dialog is drawn outside the Column so it overlays the whole screen. Dismissing it clears
    // the target.
    reportTarget?.let { target -> CommunityReportDialog(community, target, onDismiss = { reportTarget = null }) }
}

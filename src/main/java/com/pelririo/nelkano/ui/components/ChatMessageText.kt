package com.pelririo.nelkano.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.ui.theme.NelkanoColors

fun linkedChatText(text: String, linkColor: Color = Color.Unspecified) = buildAnnotatedString {
    // A label is 1 to 200 characters with no ] or newline. A bare URL runs until whitespace, < or
    // >.
    val regex = Regex("\\[([^]\\n]{1,200})]\\((https://[^\\s)]+)\\)|https://[^\\s<>]+")
    var position = 0
    regex.findAll(text).forEach { match ->
        append(text.substring(position, match.range.first))
        val markdown = match.groupValues[2].isNotEmpty()
        val target = (if (markdown) match.groupValues[2] else match.value).trimEnd('.', ',', ';', ')', ']')
        val label = if (markdown) match.groupValues[1] else target
        // Only a host starting alphanumerically, with an optional :443, becomes a link; any other
        // match is appended verbatim.
        if (target.matches(Regex("https://[A-Za-z0-9][A-Za-z0-9.-]+(?::443)?(?:[/?#][^\\s]*)?"))) {
            val link = LinkAnnotation.Url(
                target,
                TextLinkStyles(SpanStyle(
                    color = linkColor,
                    textDecoration = TextDecoration.Underline
                ))
            )
            withLink(link) { append(label) }
            if (!markdown) append(match.value.removePrefix(target))
        } else append(match.value)
        // Continues after the match, so text between matches is appended exactly once.
        position = match.range.last + 1
    }
    append(text.substring(position))
}

@Composable
fun ChatMessageText(text: String) = Text(
    linkedChatText(text, NelkanoColors.primary),
    color = NelkanoColors.text,
    fontSize = 14.sp
)

/*
 * Renders one chat message row in a lazy list. It fetches the message at the given index and
 * checks its role. User messages are pushed to the right inside a tinted, rounded bubble. Every
 * other message sits on the left under the model's title, which is shown as a small coloured
 * label.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class ModuleChatDialogItem(
    private val items: List<Any?>,
    private val model: JsonObject,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be a JsonObject with primitive "role" and "text" fields. Otherwise the
        // cast, getValue or jsonPrimitive throws during composition.
        val message = items[index] as JsonObject
        // Only the exact role "user" counts as the user. Any other value, such as "assistant", is
        // drawn as a model message.
        val isUser = message.getValue("role").jsonPrimitive.content == "user"
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Width is capped at 340 dp for both kinds of message. Only user messages get the
            // background and the 12 dp padding.
            Column(modifier = Modifier.widthIn(max = 340.dp).then(if (isUser) Modifier.background(NelkanoColors.primarySoft, SkinShape(16.dp)).padding(12.dp) else Modifier), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The model must have a primitive "title" entry, or this throws for every non-user
                // message.
                if (!isUser) LocalizedText(model.getValue("title").jsonPrimitive.content, color = NelkanoColors.primary, fontSize = 11.sp, modifier = Modifier.padding(bottom = 5.dp))
                ChatMessageText(message.getValue("text").jsonPrimitive.content)
            }
        }
    }
}

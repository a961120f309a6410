/*
 * Shows an extension's page and draws its JSON node tree as Compose UI. ExtensionPageRenderer puts
 * the page in a full-screen dialog and hands it to ExtensionContent. ExtensionContent takes the
 * entry's "content" object and passes it to ExtensionNode. ExtensionNode recurses through each
 * node's "children" array and picks a composable from "kind". Button and toggle presses go back
 * through invokeUi, using the owning entry's moduleId, id and revision with an empty payload.
 * Images come either from a built-in icon lookup or from a decoded module asset.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.ModuleId
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.ui.theme.NelkanoColors
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

// Sends a UI action of an extension entry with an empty payload.
private suspend fun invokeUiAction(extensions: ExtensionUi, entry: JsonObject, action: String, context: UiContext) {
    // getValue throws NoSuchElementException when moduleId, id or revision is missing, and long
    // throws when revision is not an integer, so the launched coroutine fails instead of sending.
    extensions.invokeUi(
        entry.getValue("moduleId").jsonPrimitive.content,
        entry.getValue("id").jsonPrimitive.content,
        entry.getValue("revision").jsonPrimitive.long,
        action,
        buildJsonObject { },
        context
    )
}

private suspend fun closeExtensionPage(extensions: ExtensionUi) = extensions.closeUiPage()

/**
 * The page a module opened (ExtensionUi.uiPage(): id, title, content, moduleId, revision), over the whole app:
 * Volver and the title, then its content tree. Volver, the back key and a tap outside close it.
 */
@Composable
fun ExtensionPageRenderer(page: JsonObject) {
    val extensions = LocalExtensionAssets.current
    val scope = rememberCoroutineScope()
    // The dialog's dismiss request and the back button share this one lambda, so every close path
    // runs closeUiPage in the composition's coroutine scope.
    val close: () -> Unit = { scope.launch { closeExtensionPage(extensions) } }
    // usePlatformDefaultWidth = false lets the content fill the screen instead of the platform's
    // narrower default dialog width.
    PreviewAwareDialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(NelkanoColors.background).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(close, content = ExtensionPageRendererLabels.backLabel)
                // A missing, null or non-string title shows as empty text.
                LocalizedText(page["title"]?.jsonPrimitive?.contentOrNull.orEmpty(), color = NelkanoColors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            ExtensionContent(page)
        }
    }
}

/**
 * Draws the "content" node tree of a mounted or replacing registration [entry] (moduleId, id, revision):
 * containers, texts, buttons, toggles, images, spacers and dividers. A node's actionId runs through invokeUi.
 */
@Composable
internal fun ExtensionContent(entry: JsonObject) {
    // An entry whose "content" is absent or not an object draws nothing.
    val content = entry["content"] as? JsonObject ?: return
    ExtensionNode(entry, content)
}

/**
 * Draws one node and then, through the children lambda, all of its object children; array items
 * that are not objects are skipped. Every nested node receives the same entry, so an action deep
 * in the tree is still sent for the owning registration.
 */
@Composable
private fun ExtensionNode(entry: JsonObject, node: JsonObject) {
    val extensions = LocalExtensionAssets.current
    val context = LocalExtensionContext.current
    val scope = rememberCoroutineScope()
    fun text(name: String) = node[name]?.jsonPrimitive?.contentOrNull
    val style = node["style"] as? JsonObject
    fun size(name: String) = style?.get(name)?.jsonPrimitive?.floatOrNull
    // A node without an actionId gets a no-op action.
    val action: () -> Unit = { text("actionId")?.let { id -> scope.launch { invokeUiAction(extensions, entry, id, context) } } }
    // enabled defaults to true when it is absent or not a boolean.
    val enabled = node["enabled"]?.jsonPrimitive?.booleanOrNull ?: true
    val children: @Composable () -> Unit = {
        (node["children"] as? JsonArray)?.forEach { child -> (child as? JsonObject)?.let { ExtensionNode(entry, it) } }
    }
    // "column", "list", "modal" and "tabs" all lay out as a plain Column. A missing or unknown
    // kind draws nothing.
    when (text("kind")) {
        "column", "list", "modal", "tabs" -> Column { children() }
        "row" -> Row { children() }
        "box" -> Box { children() }
        "text" -> LocalizedText(text("text") ?: text("label").orEmpty())
        "button" -> TextButton(action, enabled = enabled) { LocalizedText(text("label") ?: text("text").orEmpty()) }
        "toggle" -> Row {
            LocalizedText(text("label").orEmpty())
            // The switch is controlled only by the node's "checked" value and ignores the new
            // value passed to onCheckedChange, so it shows a change only after the extension sends
            // a node with an updated "checked".
            Switch(node["checked"]?.jsonPrimitive?.booleanOrNull ?: false, { action() }, enabled = enabled)
        }
        "image" -> {
            // This return leaves ExtensionNode, so an image node without a resource draws nothing.
            val resource = text("resource") ?: return
            val module = entry["moduleId"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // Width and height come from style in dp and default to 24 each; for example, style
            // {"width": 48} gives a 48×24 dp image.
            val modifier = Modifier.size((size("width") ?: 24f).dp, (size("height") ?: 24f).dp)
            // When interfaceModuleIcon yields a symbol, that icon is drawn and the module asset is
            // never fetched.
            val symbol = interfaceModuleIcon(module, resource)
            if (symbol != null) InterfaceIcon(symbol, text("label"), modifier)
            else {
                // Keyed on entry and resource, so the fetch and decode run again only when either
                // one changes. A missing id becomes "" and a missing revision becomes 0. A null
                // asset or a decode exception leaves image null, and then nothing is drawn.
                val image = remember(entry, resource) {
                    extensions.uiAsset(ModuleId(module), entry["id"]?.jsonPrimitive?.contentOrNull.orEmpty(), entry["revision"]?.jsonPrimitive?.long ?: 0L, resource)
                        ?.let { runCatching { decodeModuleImage(it) }.getOrNull() }
                }
                if (image != null) Image(image, text("label"), modifier)
            }
        }
        "spacer" -> Spacer(Modifier.size((size("width") ?: 0f).dp, (size("height") ?: 8f).dp))
        "divider" -> HorizontalDivider()
    }
}

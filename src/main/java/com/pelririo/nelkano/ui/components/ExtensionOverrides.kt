/*
 * Connects the shared controls to module extensions. uiTarget names a control's target from the
 * surface held in LocalExtensionContext. ExtensionMounts and ExtensionReplacement draw the JSON
 * content that modules registered. uiAction swaps a control's click for a module action that runs
 * in a coroutine. ExtensionInlineSurface rebinds the surface for a subtree, so every target named
 * inside it carries that surface.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import com.pelririo.nelkano.sdk.UiContext
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** The context the extension targets of the shared controls are named in and their actions run with. */
val LocalExtensionContext: ProvidableCompositionLocal<UiContext> = staticCompositionLocalOf { UiContext() }

/**
 * Name of the extension target of a control: surface, kind and label, e.g. "library/button:todos".
 * Only the characters a module may name a target with are kept; the others become '-'.
 */
fun uiTarget(kind: String, label: String?, context: UiContext): String {
    val name = "${context.surface}/$kind" + label?.let { ":" + it.lowercase() }.orEmpty()
    // A character is kept only when it is an ASCII letter or digit or one of "._:/-", since &&
    // binds tighter than ||. So "library/button:más juegos" becomes "library/button:m-s-juegos",
    // and the result is cut to 256 characters.
    return name.map { if (it.isLetterOrDigit() && it.code < 128 || it in "._:/-") it else '-' }.joinToString("").take(256)
}

/** Draws the contents that modules mount at [target], in their order. */
@Composable
fun ExtensionMounts(target: String) {
    // Reading the revision ties this composable to it, so a new revision recomposes it and the
    // mounts are read again.
    LocalExtensionRevision.current
    // Entries that are not JSON objects are skipped silently.
    LocalExtensionAssets.current.uiMounts(target).forEach { entry ->
        (entry as? JsonObject)?.let { ExtensionContent(it) }
    }
}

/** Draws the replacement a module registered for a resolved control; false when there is none. */
@Composable
fun ExtensionReplacement(resolved: JsonObject): Boolean {
    // A missing or non-object "replacement" returns false without drawing anything, so the caller
    // draws its own control.
    val replacement = resolved["replacement"] as? JsonObject ?: return false
    ExtensionContent(replacement)
    return true
}

/**
 * The click of a resolved control: the action a module patched onto it ("actionId" of the "extension" entry),
 * or [onClick] when no module did.
 */
@Composable
fun uiAction(resolved: JsonObject, onClick: () -> Unit): () -> Unit {
    val extension = resolved["extension"] as? JsonObject
    val actionId = resolved["actionId"]?.jsonPrimitive?.contentOrNull
    // Both the "extension" object and an "actionId" are required. Otherwise the caller's onClick
    // comes back unchanged.
    if (extension == null || actionId == null) return onClick
    val extensions = LocalExtensionAssets.current
    val context = LocalExtensionContext.current
    val scope = rememberCoroutineScope()
    return {
        scope.launch {
            // A missing moduleId or id is sent as "", a missing or non-numeric revision as 0, and
            // the payload is always empty. The context is the one read at composition time.
            extensions.invokeUi(
                extension["moduleId"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                extension["id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                extension["revision"]?.jsonPrimitive?.longOrNull ?: 0L,
                actionId,
                buildJsonObject { },
                context,
            )
        }
    }
}

/**
 * Both functions compile to uiAction(JsonObject, Function0) on the JVM, so this one needs its own
 * JVM name.
 */
@JvmName("uiActionReceiver")
@Composable
fun JsonObject.uiAction(onClick: () -> Unit): () -> Unit = uiAction(this, onClick)

/** Runs [content] with its extension targets named on the surface [name] ("navigation", "game"). */
@Composable
fun ExtensionInlineSurface(name: String, content: @Composable () -> Unit) {
    // Only the surface is replaced, so a nested surface overrides the outer one instead of adding
    // to it.
    CompositionLocalProvider(LocalExtensionContext provides LocalExtensionContext.current.copy(surface = name), content = content)
}

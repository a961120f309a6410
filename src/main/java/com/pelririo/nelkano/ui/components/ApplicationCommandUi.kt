/*
 * Exposes a JSON command handler named "commands.ui" to extensions and shows the confirmation and
 * error dialogs that some of its commands need. Each call is one request object with an "action"
 * key. Some actions answer directly, some start a settings button or module operation, and some
 * report errors. Module uninstall and save deletion are only stored as a pending review, together
 * with the command epoch and session at request time. The review is rechecked against those values
 * before the user's confirmation runs it. The handler reads props through rememberUpdatedState
 * holders, so the single binding per extensions instance always sees current values.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.ModuleStatus
import com.pelririo.nelkano.sdk.SdkSessionReference
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Composable
internal fun ApplicationCommandUi(
    extensions: ExtensionUi,
    statuses: List<ModuleStatus>,
    context: UiContext,
    recentGame: String?,
    onModules: (String?) -> Unit,
    onModuleOperation: (String, String, Boolean) -> Unit,
    onDeleteSave: suspend (String) -> Unit,
    onRename: suspend (String, String) -> Unit,
) {
    // A non-null review holds the raw request of a pending destructive action and keeps the
    // confirmation dialog open.
    val scope = rememberCoroutineScope(); var review by remember { mutableStateOf<JsonObject?>(null) }
    // These hold the epoch and session captured when the review was requested. A later mismatch
    // marks the request as stale.
    val reviewEpoch = remember { mutableLongStateOf(0L) }; val reviewSession = remember { mutableStateOf<SdkSessionReference?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    val currentStatuses = rememberUpdatedState(statuses); val recent = rememberUpdatedState(recentGame)
    val currentContext = rememberUpdatedState(context); val modules = rememberUpdatedState(onModules)
    val operation = rememberUpdatedState(onModuleOperation); val deleteSave = rememberUpdatedState(onDeleteSave)
    val rename = rememberUpdatedState(onRename)
    // Throws IllegalStateException "missing-<key>" when the key is absent. jsonPrimitive also
    // throws if the value is an object or array.
    fun text(obj: JsonObject, key: String) = (obj[key]?.jsonPrimitive?.content ?: error("missing-$key"))
    fun requestReview(spec: JsonObject) { reviewEpoch.longValue = extensions.commandEpoch(); reviewSession.value = currentContext.value.session; review = spec }
    // A pending confirmation is dropped once the command epoch or the session changes.
    LaunchedEffect(extensions.commandEpoch(), context.session) { if (review != null && (reviewEpoch.longValue != extensions.commandEpoch() || reviewSession.value != context.session)) review = null }
    // Runs with the scope's context minus its Job, so it uses the scope's dispatcher while the
    // caller's Job still governs cancellation.
    val action: suspend (JsonArray) -> JsonElement = { args ->
        withContext(scope.coroutineContext.minusKey(Job)) {
            // The remembered scope is cancelled when this composable leaves the composition, so
            // late calls are rejected here.
            if (!scope.isActive) error("application-foreground-revoked")
            // Requires exactly one argument, and that argument must be a JSON object.
            require(args.size == 1); val request = args[0].jsonObject; val action = text(request, "action")
            if (action == "games.recent") return@withContext recent.value?.let { JsonPrimitive(it) } ?: JsonNull
            // Setting ids take the form "ui:<moduleId>:<contributionId>". For example, module
            // "a.b" with contribution "x" gives "ui:a.b:x", and settings.invoke matches against
            // the same form.
            if (action == "settings.list") return@withContext JsonArray(extensions.buttons(UiSlot.SETTINGS_SECTION, currentContext.value.copy(surface = "settings")).map { button ->
                buildJsonObject { put("id", "ui:${button.contribution.moduleId.value}:${button.contribution.id}"); put("label", button.contribution.label); put("type", if (button.contribution.kind == "toggle") "boolean" else "action"); put("enabled", button.contribution.enabled); put("value", button.contribution.checked) }
            })
            if (action == "settings.invoke") {
                val id = text(request, "id")
                val button = extensions.buttons(UiSlot.SETTINGS_SECTION, currentContext.value.copy(surface = "settings")).firstOrNull { "ui:${it.contribution.moduleId.value}:${it.contribution.id}" == id } ?: error("setting-unavailable")
                if (!button.contribution.enabled) throw IllegalArgumentException("setting-unavailable")
                if (button.contribution.kind == "toggle") {
                    val value = request["value"]?.jsonPrimitive?.booleanOrNull ?: error("invalid-setting-value")
                    // A toggle is only invoked when the requested value differs from the current
                    // state. With checked=true and value=true nothing runs, yet the reply still
                    // says requested.
                    if (button.contribution.checked != value) scope.launch { extensions.invoke(button) }
                } else {
                    // Non-toggle settings accept only the value "open". The invocation is launched
                    // in the scope, so the caller does not wait for it.
                    require(text(request, "value") == "open"); scope.launch { extensions.invoke(button) }
                }
                return@withContext buildJsonObject { put("requested", true) }
            }
            if (action == "controls.open") {
                val button = extensions.buttons(UiSlot.SETTINGS_SECTION, currentContext.value.copy(surface = "settings"))
                    .firstOrNull { it.contribution.moduleId.value == "nelkano.control-editor" } ?: error("controls-unavailable")
                scope.launch { extensions.invoke(button) }; return@withContext JsonPrimitive(true)
            }
            if (action == "game.rename") {
                // The name must have 1 to 256 characters after trimming. gameId is passed through
                // unchecked.
                val name = text(request, "name").trim(); require(name.isNotEmpty() && name.length <= 256)
                rename.value(text(request, "gameId"), name); return@withContext JsonPrimitive(true)
            }
            if (action == "modules.list") return@withContext JsonArray(currentStatuses.value.map { buildJsonObject { put("id", it.descriptor.id.value); put("active", it.active); put("essential", it.essential) } })
            // Install forwards the "query" text, while open forwards null.
            if (action == "modules.install" || action == "modules.open") { modules.value(if (action == "modules.install") text(request, "query") else null); return@withContext JsonPrimitive(true) }
            // saveId is not validated here. It is first read when the user confirms.
            if (action == "saves.delete") { requestReview(request); return@withContext JsonPrimitive(true) }
            if (action !in setOf("modules.enable", "modules.disable", "modules.uninstall")) error("unknown-command")
            val moduleId = text(request, "moduleId"); val status = currentStatuses.value.firstOrNull { it.descriptor.id.value == moduleId } ?: error("module-not-found")
            // Essential modules are refused before any operation or review, including uninstall.
            if (status.essential) throw IllegalArgumentException("essential-module-protected")
            // The operation name is the part after the dot, so "modules.disable" becomes
            // "disable". Only uninstall waits for confirmation.
            if (action == "modules.uninstall") requestReview(request) else operation.value(moduleId, action.substringAfter('.'), false)
            buildJsonObject { put("requested", true); put("requiresConfirmation", action == "modules.uninstall") }
        }
    }
    val currentAction = rememberUpdatedState(action)
    // The binding is replaced only when extensions changes. It forwards to currentAction, so
    // recompositions don't need to rebind, and the returned release runs on dispose.
    DisposableEffect(extensions) { val release = extensions.bindApplicationActions(mapOf<String, suspend (JsonArray) -> JsonElement>("commands.ui" to { args -> currentAction.value(args) })); onDispose(release) }
    failure?.let { PreviewAwareAlertDialog(onDismissRequest = { failure = null }, confirmButton = { GamepadTextButton({ failure = null }) { Text("Cerrar") } }, title = { Text("No se pudo completar") }, text = { LocalizedText(it) }) }
    review?.let { sensitive ->
        val uninstall = sensitive["action"]?.jsonPrimitive?.content == "modules.uninstall"
        PreviewAwareAlertDialog(onDismissRequest = { review = null }, confirmButton = { GamepadTextButton({
                // The dialog closes first. The epoch and session are then rechecked, so a
                // confirmation that outlived its request fails with a message instead of acting.
                review = null; scope.launch { try { if (reviewEpoch.longValue != extensions.commandEpoch() || reviewSession.value != currentContext.value.session) throw IllegalStateException("La petición ya no está activa.")
                    // A missing moduleId or saveId makes getValue throw. Like other exceptions,
                    // that ends up in the failure dialog.
                    if (uninstall) operation.value(sensitive.getValue("moduleId").jsonPrimitive.content, "uninstall", false) else deleteSave.value(sensitive.getValue("saveId").jsonPrimitive.content) } catch (e: Exception) { failure = e.message ?: "No se pudo completar la operación." } }
            }) { Text("Confirmar") } }, dismissButton = { GamepadTextButton({ review = null }) { Text("Cancelar") } },
            title = { LocalizedText(if (uninstall) "Desinstalar módulo" else "Eliminar guardado") }, text = { LocalizedText(if (uninstall) "Se desinstalará el módulo. Sus datos se conservarán." else "Este guardado se eliminará. No se puede deshacer.") })
    }
}

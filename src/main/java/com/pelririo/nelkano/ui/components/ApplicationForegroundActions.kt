/*
 * Routes four application actions to local Compose callbacks or through an extension layer:
 * importing games, importing system files, opening a destination and going back.
 * rememberApplicationForegroundActions builds nativeUi, which validates the JSON arguments and
 * calls the latest callbacks. For as long as the DisposableEffect lives, it exposes nativeUi to
 * extensions through bindApplicationActions. The returned ApplicationForegroundActions runs
 * nativeUi directly unless extensions report the operation as active, in which case it launches
 * callApplication. Failure messages from either path land in the observable error state.
 * ProtectedModuleUi gives its content neutral extension locals.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelririo.nelkano.ui.navigation.AppDestination
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import com.pelririo.nelkano.sdk.EmptyExtensionUi
import com.pelririo.nelkano.sdk.ExtensionUi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

class ApplicationForegroundActions(private val request: (String, JsonArray) -> Unit) {
    /**
     * Compose state that recomposes readers; null means no error. The request paths set it, and
     * nothing here clears it.
     */
    var error by mutableStateOf<String?>(null)
    fun importGames() = request("library.pickImport", JsonArray(emptyList()))
    fun importSystemFiles() = request("systemFiles.import", JsonArray(emptyList()))
    /**
     * The destination travels as its lowercase enum name, and navigation.open matches it back
     * against the entries.
     */
    fun navigate(destination: AppDestination) = request("navigation.open", JsonArray(listOf(JsonPrimitive(destination.name.lowercase()))))
    fun back() = request("navigation.back", JsonArray(emptyList()))
}

@Composable
fun rememberApplicationForegroundActions(
    extensions: ExtensionUi, onImport: () -> Unit, onImportSystemFiles: () -> Unit,
    onNavigate: (AppDestination) -> Unit, onBack: (() -> Unit)?
): ApplicationForegroundActions {
    // rememberUpdatedState lets the remembered lambdas below call the newest callbacks without
    // being rebuilt.
    val importState = rememberUpdatedState(onImport)
    val importSystemFilesState = rememberUpdatedState(onImportSystemFiles)
    val navigateState = rememberUpdatedState(onNavigate)
    val backState = rememberUpdatedState(onBack)
    val scope = rememberCoroutineScope()
    // Remembered once. It returns JsonPrimitive(true) on success. Wrong arguments throw
    // IllegalArgumentException from require, and an unknown operation or destination throws
    // IllegalStateException.
    val nativeUi = remember {
        { operation: String, args: JsonArray ->
            when (operation) {
                "library.pickImport" -> {
                    require(args.isEmpty()); importState.value(); JsonPrimitive(true)
                }

                "systemFiles.import" -> {
                    require(args.isEmpty()); importSystemFilesState.value(); JsonPrimitive(true)
                }

                "navigation.open" -> {
                    // Exactly one argument is allowed, and it must be a JSON string equal to some
                    // entry's lowercase name.
                    require(args.size == 1 && (args[0] as? JsonPrimitive)?.isString == true)
                    val destination =
                        AppDestination.entries.firstOrNull { it.name.lowercase() == args[0].jsonPrimitive.content }
                            ?: throw IllegalStateException("navigation-destination-unavailable")
                    navigateState.value(destination); JsonPrimitive(true)
                }

                "navigation.back" -> {
                    require(args.isEmpty())
                    // Returns false instead of failing when no back callback was given.
                    backState.value?.let { it(); JsonPrimitive(true) } ?: JsonPrimitive(false)
                }

                else -> throw IllegalStateException("application-action-unavailable")
            }
        }
    }
    val suspendNative = remember<suspend (String, JsonArray) -> JsonElement>(scope) {
        { operation, args ->
            // Runs detached from the composition job, but refuses once that scope is no longer active
            withContext(scope.coroutineContext.minusKey(Job)) {
                check(scope.isActive) { "application-foreground-revoked" }
                nativeUi(operation, args)
            }
        }
    }
    // Rebinds when extensions changes, and releases the binding on dispose, so extensions cannot
    // reach a composition that has been left.
    DisposableEffect(extensions) {
        val operations =
            setOf("library.pickImport", "systemFiles.import", "navigation.open", "navigation.back")
        // Each operation name maps to a suspend lambda that forwards to suspendNative under that
        // same name.
        val bindings =
            operations.associateWith<String, suspend (JsonArray) -> JsonElement> { operation ->
                { args -> suspendNative(operation, args) }
            }
        val release = extensions.bindApplicationActions(bindings)
        onDispose { release() }
    }
    // Recreated per extensions; lateinit lets the request lambda write the error field of the very
    // instance it belongs to.
    return remember(extensions) {
        lateinit var actions: ApplicationForegroundActions
        actions = ApplicationForegroundActions { operation, args ->
            if (!extensions.applicationServiceActive(operation)) {
                try {
                    nativeUi(operation, args)
                } catch (e: Exception) {
                    actions.error = e.message ?: "No se ha podido realizar la acción"
                }
            } else {
                // Launched in the composition scope, so leaving the composition cancels it.
                // CancellationException is rethrown so cancellation propagates instead of being
                // shown as an error.
                scope.launch {
                    try {
                        extensions.callApplication(operation, args) { a -> suspendNative(operation, a) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        actions.error = e.message ?: "No se ha podido realizar la acción"
                    }
                }
            }
        }; actions
    }
}

@Composable
fun ProtectedModuleUi(content: @Composable () -> Unit) {
    // Overrides three locals for content: empty extension assets, revision 0 and no translations.
    androidx.compose.runtime.CompositionLocalProvider(
        LocalExtensionAssets provides EmptyExtensionUi,
        LocalExtensionRevision provides 0L,
        LocalTranslations provides null,
        content = content
    )
}

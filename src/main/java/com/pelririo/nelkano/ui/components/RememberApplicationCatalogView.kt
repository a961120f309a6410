/*
 * Runs the local game and save lists through the module services library.list and saves.list and
 * returns what the catalog should show. Each composition reads the provider revision and which of
 * the two services is active. When at least one is active, produceState runs the reads on
 * Dispatchers.Default and replaces the local initial view with the result. It restarts when the
 * extensions, either list or the revision change. An inactive service contributes its base view
 * unchanged, so one active service is enough to run the whole projection.
 */
package com.pelririo.nelkano.ui.components

import kotlinx.serialization.json.JsonNull
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import com.pelririo.nelkano.application.ApplicationCatalogViews
import com.pelririo.nelkano.application.LibraryState
import com.pelririo.nelkano.application.SavedGame
import com.pelririo.nelkano.sdk.ExtensionUi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray

/**
 * Deriva vistas de lectura desde el SDK a partir de los servicios `library.list` y `saves.list`.
 *
 * [library] y [saves] son la fuente actual. Cualquier fallo al proyectar las vistas cae a esos
 * datos, de modo que el catálogo local visible se conserva.
 */
@Composable
internal fun rememberApplicationCatalogView(
    extensions: ExtensionUi,
    library: LibraryState,
    saves: List<SavedGame>,
): ApplicationCatalogView {
    // Revision is a key of produceState, so a provider change restarts the projection.
    val revision = extensions.applicationRevision()
    // These flags are captured by the producer and decide which of the two services is actually
    // called.
    val gamesViewActive = extensions.applicationServiceActive("library.list")
    val savesViewActive = extensions.applicationServiceActive("saves.list")
    // With neither service active, the local lists are returned directly and no coroutine is
    // started.
    if (!gamesViewActive && !savesViewActive) return ApplicationCatalogView(library.games, saves)

    // Until the projection finishes, and after any key change, the unprojected local lists are
    // shown.
    return produceState(
        initialValue = ApplicationCatalogView(library.games, saves),
        extensions,
        library.games,
        saves,
        revision,
    ) {
        value = withContext(Dispatchers.Default) {
            try {
                // The base view is built even when library.list is active, because every page the
                // service asks for is answered from it.
                val baseGames = ApplicationCatalogViews.games(library.games)
                val projectedGames = if (gamesViewActive) {
                    // read receives the local count. Each attempt passes its expected value on to
                    // callApplication, whose page handler slices the base view by the request
                    // parameters. A null result reaches read as JsonNull.
                    ApplicationCatalogViews.read(library.games.size) { expected ->
                        extensions.callApplication("library.list", expected) { params ->
                            ApplicationCatalogViews.page(baseGames, params)
                        } ?: JsonNull
                    }
                } else {
                    baseGames
                }
                // The projected view is mapped back onto library.games here, and this result is
                // what the saves are matched against.
                val games = ApplicationCatalogViews.projectGames(library.games, projectedGames)
                val baseSaves = ApplicationCatalogViews.saves(saves)
                val projectedSaves = if (savesViewActive) {
                    // Same as for games, but read gets the local save count and the pages come
                    // from baseSaves.
                    ApplicationCatalogViews.read(saves.size) { expected ->
                        extensions.callApplication("saves.list", expected) { params ->
                            ApplicationCatalogViews.page(baseSaves, params)
                        } ?: JsonNull
                    }
                } else {
                    baseSaves
                }
                // Saves are projected against the projected games, not the local ones, so games
                // must be resolved first.
                val visibleSaves = ApplicationCatalogViews.projectSaves(saves, games, projectedSaves)
                // If the provider revision changed while the pages were being read, the result
                // mixes two providers, so it is thrown away and the local lists are shown with an
                // error.
                if (extensions.applicationRevision() != revision) {
                    throw IllegalStateException("catalog-provider-changed")
                }
                // Reached only when both reads and the revision check succeed, so this view
                // carries no error message.
                ApplicationCatalogView(
                    games = games,
                    saves = visibleSaves,
                )
            } catch (cause: CancellationException) {
                // Cancellation must propagate; otherwise a restart of produceState would be caught
                // below and publish a stale fallback view.
                throw cause
            } catch (cause: Exception) {
                // Any other failure falls back to the local lists and attaches a message.
                ApplicationCatalogView(library.games, saves, "No se pudo aplicar el cambio de biblioteca de un módulo: ${cause.message ?: "respuesta inválida"}")
            }
        }
    }.value
}

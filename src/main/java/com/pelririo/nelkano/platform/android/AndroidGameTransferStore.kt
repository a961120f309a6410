/*
 * Adapts the file-backed transfer store to Android by forwarding every operation to one
 * FileGameTransferStore rooted in the app's files directory, with game lookup and registration
 * handled by the Android library. Cover and manifest applies call onChanged after the delegate
 * returns, so listeners run only when the apply completes without throwing.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import com.pelririo.nelkano.application.FileGameTransferStore
import com.pelririo.nelkano.application.GameTransferStorageLayout
import com.pelririo.nelkano.application.GameTransferStore
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.SystemAvailability
import java.io.File
import org.json.JSONObject

internal class AndroidGameTransferStore(
    context: Context,
    library: AndroidGameLibrary,
    withClosedSession: suspend (suspend () -> JSONObject) -> JSONObject,
    private val onChanged: suspend () -> Unit = {},
    validateExternalGame: (String, String, File) -> Boolean = { _, _, _ -> false },
) : GameTransferStore {
    private val store = FileGameTransferStore(
        baseDirectory = context.filesDir,
        storageLayout = GameTransferStorageLayout.ANDROID,
        findGame = { library.find(GameId(it)) },
        registerTransferred = { library.registerTransferred(it) },
        withClosedSession = withClosedSession,
        validateExternalGame = validateExternalGame,
        systemAvailability = SystemAvailability.ANDROID,
    )
    override suspend fun recoverPending() {
        store.recoverPending()
    }
    override suspend fun identify(gameId: String) = store.identify(gameId)
    override suspend fun inspect(gameId: String) = store.inspect(gameId)
    override val coverSupported: Boolean
        get() = store.coverSupported
    override suspend fun exportCover(gameId: String, destination: File) = store.exportCover(gameId, destination)

    override suspend fun applyCover(
        gameId: String,
        source: File,
        expectedRevision: String?,
        granted: () -> Boolean,
    ) = store.applyCover(gameId, source, expectedRevision, granted).also { onChanged() }

    // Unlike the apply methods, snapshot and exportCover do not call onChanged.
    override suspend fun snapshot(gameId: String, kind: String, destination: File) =
        store.snapshot(gameId, kind, destination)

    // onChanged is awaited before the result is returned, so a slow listener delays the caller.
    override suspend fun apply(
        manifest: JSONObject,
        directory: File,
        expectedRevision: String?,
        granted: () -> Boolean,
    ) = store.apply(manifest, directory, expectedRevision, granted).also { onChanged() }
}

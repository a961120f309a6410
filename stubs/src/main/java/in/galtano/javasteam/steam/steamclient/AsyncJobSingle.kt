// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam.steamclient

import kotlinx.coroutines.CompletableDeferred

/** The answer to one request to the server. */
class AsyncJobSingle<T>(private val result: CompletableDeferred<T>) {
    suspend fun await(): T = result.await()

    companion object {
        // Runs block immediately; library jobs finish only when Steam replies.
        fun <T> of(block: () -> T): AsyncJobSingle<T> =
            AsyncJobSingle(CompletableDeferred<T>().apply { runCatching(block).fold(::complete, ::completeExceptionally) })
    }
}

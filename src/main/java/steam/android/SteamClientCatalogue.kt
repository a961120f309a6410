/*
 * Builds a deduplicated list of the games a Steam account owns. It first asks the Player
 * unified-message service for owned games, with a 12-second limit. A timeout or a non-OK result
 * gives an empty list, and so does an account with no qualifying games; in each case the library
 * is rebuilt from the account's licenses, with a 30-second limit. That path makes two rounds of
 * PICS requests in batches of 100: packages to app ids, then app ids to app info.
 */
package steam.android

import `in`.galtano.javasteam.enums.EResult
import `in`.galtano.javasteam.protobufs.steamclient.SteammessagesPlayerSteamclient.CPlayer_GetOwnedGames_Request
import `in`.galtano.javasteam.rpc.service.Player
import `in`.galtano.javasteam.steam.handlers.steamapps.PICSRequest
import `in`.galtano.javasteam.steam.handlers.steamapps.SteamApps
import `in`.galtano.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import steam.model.SteamLibraryGame
import java.util.concurrent.CancellationException

object SteamClientCatalogue {
    /**
     * The fallback's timeout and its errors are not caught here, so they reach the caller.
     */
    suspend fun read(connection: SteamClientConnection, id: Long): List<SteamLibraryGame> {
        val owned = try {
            withTimeout(12_000) { ownedGames(connection, id) }
        } catch (timeout: TimeoutCancellationException) {
            emptyList()
        } catch (error: CancellationException) {
            // This must follow the timeout catch because TimeoutCancellationException is a
            // CancellationException. Any other cancellation is rethrown rather than turned into a
            // fallback.
            throw error
        } catch (failure: SteamConnectionException) {
            emptyList()
        }
        if (owned.isNotEmpty()) return owned
        // Fall back to resolving the library through the account's license packages.
        return withTimeout(30_000) { gamesFromLicenses(connection) }
    }

    private suspend fun ownedGames(connection: SteamClientConnection, id: Long): List<SteamLibraryGame> {
        val response = checkNotNull(connection.client.getHandler(SteamUnifiedMessages::class.java))
            .createService(Player::class.java)
            .getOwnedGames(
                CPlayer_GetOwnedGames_Request.newBuilder()
                    .setSteamid(id)
                    .setIncludeAppinfo(true)
                    .setIncludePlayedFreeGames(true)
                    .build()
            ).await()
        // A non-OK result is thrown as SteamConnectionException, which read() turns into the
        // license fallback.
        if (response.result != EResult.OK) throw SteamConnectionException(response.result)
        return response.body.gamesList
            .mapNotNull { game(it.appid, it.name) }
            .distinctBy { it.appId }
    }

    private suspend fun gamesFromLicenses(connection: SteamClientConnection): List<SteamLibraryGame> {
        val apps = checkNotNull(connection.client.getHandler(SteamApps::class.java))
        val packageIds = connection.licenses()
            .distinctBy { it.packageID }
            .chunked(100)
            .flatMap { licenses ->
                val callback = apps.picsGetProductInfo(emptyList(), licenses.map { PICSRequest(it.packageID, it.accessToken) }).await()
                // An incomplete or failed batch aborts the whole license lookup.
                if (!callback.complete || callback.failed) {
                    throw IllegalStateException("Check failed.")
                }
                callback.results.flatMap { result ->
                    result.packages.values.flatMap { info ->
                        info.keyValues["appids"].children.map { it.asInteger() }
                    }
                }
            }
            .filter { it != 0 }
            .distinct()
        return packageIds.chunked(100)
            .flatMap { appIds ->
                val tokens = apps.picsGetAccessTokens(appIds, emptyList()).await()
                val callback = apps.picsGetProductInfo(
                    appIds.map { PICSRequest(it, tokens.appTokens[it] ?: 0) },
                    emptyList()
                ).await()
                if (!callback.complete || callback.failed) {
                    throw IllegalStateException("Check failed.")
                }
                callback.results.flatMap { result ->
                    result.apps.mapNotNull { (appId, info) ->
                        val common = info.keyValues["common"]
                        // The type is compared case-insensitively, so only apps marked as games
                        // are kept.
                        if (common["type"].asString().equals("game", true)) game(appId, common["name"].asString()) else null
                    }
                }
            }
            .distinctBy { it.appId }
    }

    /**
     * Example: id -1 with name " Portal " gives SteamLibraryGame(4294967295, "Portal"), while a
     * blank name or id 0 gives null.
     */
    private fun game(id: Int, name: String?): SteamLibraryGame? {
        val gameName = name?.trim()?.takeIf(String::isNotEmpty)?.takeIf { id != 0 } ?: return null
        // App ids are unsigned 32-bit values.
        return SteamLibraryGame(id.toLong() and 0xFFFFFFFFL, gameName)
    }
}

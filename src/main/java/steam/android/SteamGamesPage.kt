/*
 * Holds one page of a parsed games list: the account id, the library's full count and this page's
 * rows.
 */
package steam.android

import steam.model.SteamLibraryGame

internal data class SteamGamesPage(
    val steamId: String?,
    val total: Int,
    val games: List<SteamLibraryGame>,
)

/*
 * Snapshot of a Steam account's sign-in and library link status.
 */
package steam.model

data class SteamAccountState(
    val steamId: String? = null,
    val connecting: Boolean = false,
    val error: SteamSignInError? = null,
    val libraryLinked: Boolean = false,
)

package steam.model

/** Where a signed-in account's library stands. */
sealed interface SteamLibraryState {
    /** The library is not loaded. */
    data object NotLoaded : SteamLibraryState

    /** The library needs to be synced. */
    data object NeedsSync : SteamLibraryState

    /**
     * Loaded games, possibly an empty list.
     */
    data class Ready(val games: List<SteamLibraryGame>) : SteamLibraryState

    /**
     * Reading the local library failed.
     */
    data class Failed(val reason: SteamLibraryError) : SteamLibraryState
}

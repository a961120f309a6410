package steam.model

/** One game in a Steam library. */
data class SteamLibraryGame(
    val appId: Long,
    val title: String,
)

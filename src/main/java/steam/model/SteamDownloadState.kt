package steam.model

/**
 * @param files files completed so far.
 * @param bytes bytes downloaded so far.
 */
data class SteamDownloadState(
    val phase: SteamDownloadPhase,
    val files: Int = 0,
    val bytes: Long = 0,
)

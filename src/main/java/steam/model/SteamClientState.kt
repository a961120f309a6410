package steam.model

/** State of the Steam sign-in prompt. */
data class SteamClientState(
    val prompt: SteamClientPrompt = SteamClientPrompt.CLOSED,
    /** A code field shows a "code not accepted" hint. */
    val rejectedCode: Boolean = false,
    /** The Steam connection is up. */
    val connected: Boolean = false,
    /** Whether the signed-in account's library is shown. */
    val showLibrary: Boolean = false,
)

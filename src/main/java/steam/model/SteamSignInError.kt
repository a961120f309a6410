package steam.model

/** Reasons a Steam login can fail. */
enum class SteamSignInError {
    /** The browser session is invalid. */
    BROWSER,
}

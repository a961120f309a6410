package steam.model

/** What a title's card action shows for a Steam game. */
enum class SteamDownloadPhase {
    /** Not installed, but it can be generated here. */
    AVAILABLE,

    /** Waiting for the Steam sign-in. */
    SIGN_IN,

    /**
     * Steps of an active download, in the order they run.
     */
    PREPARING,
    DOWNLOADING,
    VERIFYING,

    /** Interrupted mid-download; can be resumed. */
    PAUSED,

    /**
     * The download stopped with an error.
     */
    FAILED,

    /** Installed. */
    INSTALLED,

    /** Not supported for a Steam download. */
    UNSUPPORTED,
}

package steam.model

/** Why the library could not be read locally. */
enum class SteamLibraryError {
    /** The local library storage failed. */
    STORAGE,
}

package steam.android

/**
 * Wraps the cause as an IllegalStateException.
 */
internal class SteamCatalogueException(
    cause: Throwable
) : IllegalStateException(cause)

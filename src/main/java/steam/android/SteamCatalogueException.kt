package steam.android

/**
 * Wraps the cause as an IllegalStateException. It is visible only within this file.
 */
private class SteamCatalogueException(
    cause: Throwable
) : IllegalStateException(cause)

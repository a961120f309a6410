/*
 * Progress and outcome states that the web client sends through its onStatus callback.
 */
package steam.android

internal enum class SteamLibraryWebStatus { LOADING, NETWORK_ERROR, CATALOG_ERROR, ACCOUNT_ERROR, STORAGE_ERROR, BROWSER_ERROR, COMPLETE }

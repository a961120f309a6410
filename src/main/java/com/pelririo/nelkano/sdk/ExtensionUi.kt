/*
 * Declares the contract through which the host reaches an extension's UI features: origin review,
 * skins, buttons, overlays, drive transfers, control layouts, locale, application service calls,
 * UI pages and assets. Only `buttons` and `invoke` lack bodies, so an implementation must supply
 * those two. Every other member has a default that reports nothing (null, empty, false or 0L) or
 * passes its input through unchanged.
 */
package com.pelririo.nelkano.sdk

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

interface ExtensionUi {
    fun pendingOrigin(): JsonObject? = null
    suspend fun reviewOrigin(allowed: Boolean) {}
    fun skins(): List<AppearanceSkin> = emptyList()
    fun selectedSkin(): AppearanceSkin? = null
    suspend fun selectSkin(id: String) {}
    /**
     * Abstract: every implementation must decide which buttons appear for a given slot and
     * context.
     */
    fun buttons(slot: UiSlot, context: UiContext): List<ExtensionButton>
    suspend fun invoke(button: ExtensionButton): Boolean
    /**
     * The default builds a new empty array on each call instead of returning null.
     */
    fun overlays(session: SdkSessionReference): JsonArray = JsonArray(emptyList())
    suspend fun invokeOverlay(
        module: String,
        id: String,
        session: SdkSessionReference,
    ): Boolean = false
    suspend fun driveTransfer(): DriveTransferStatus? = null
    suspend fun cancelDriveTransfer(id: String): Boolean = false
    fun modularPlayerActions(): Boolean = false
    fun contextChanged(context: UiContext) {}
    /**
     * Delegates to `contextChanged`, so overriding only that method also handles navigation
     * changes.
     */
    fun navigationChanged(context: UiContext) = contextChanged(context)
    suspend fun resetFilters() {}
    fun controlLayouts(profile: String, portrait: Boolean): JsonObject? = null
    fun controlBindings(profile: String): JsonObject? = null
    /**
     * Unlike the nullable `controlLayouts` and `controlBindings`, this default returns an empty
     * object rather than null.
     */
    fun controlIcons(): JsonObject = buildJsonObject {}
    fun locale(): JsonObject? = null
    /**
     * The default is a constant 0L, so without an override the epoch never changes.
     */
    fun commandEpoch(): Long = 0L
    fun applicationOverridesActive(): Boolean = false

    fun applicationServiceActive(operation: String): Boolean = false

    fun applicationRevision(): Long = 0L

    fun serviceProviders(): JsonArray = JsonArray(emptyList())

    suspend fun selectServiceProvider(name: String, owner: String) {}

    /** Without an override the call goes straight to [invocation] with [args]. */
    suspend fun callApplication(
        operation: String,
        args: JsonArray,
        invocation: suspend (JsonArray) -> JsonElement?,
    ): JsonElement? = invocation(args)

    fun uiPage(): JsonObject? = null
    suspend fun closeUiPage() {}
    fun uiMounts(target: String): JsonArray = JsonArray(emptyList())
    /**
     * The default ignores `target` and returns `base` unchanged.
     */
    fun resolveUi(target: String, base: JsonObject): JsonObject = base
    suspend fun invokeUi(
        module: String,
        id: String,
        revision: Long,
        action: String,
        payload: JsonObject,
        context: UiContext,
    ): Boolean = false
    /**
     * The default returns null for every URL, without fetching anything.
     */
    suspend fun remoteImage(moduleId: ModuleId, url: String): ByteArray? = null

    /**
     * Reads an asset declared by [moduleId]; callers treat `null` as "asset unavailable".
     */
    fun asset(moduleId: ModuleId, path: String): ByteArray? = null

    /** Reads a UI asset for the exact [revision] of a registration, not merely the module name. */
    fun uiAsset(
        moduleId: ModuleId,
        registrationId: String,
        revision: Long,
        name: String,
    ): ByteArray? = null

    /**
     * Binds typed action handlers and returns a function that undoes the binding.
     */
    fun bindApplicationActions(actions: Map<String, suspend (JsonArray) -> JsonElement?>): () -> Unit = {}
}

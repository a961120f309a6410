/*
 * Pairs a Steam account state and connected flag with connect and disconnect callbacks.
 */
package com.pelririo.nelkano.ui.screens.settings

import steam.model.SteamAccountState

data class SteamSettingsUi(
    val account: SteamAccountState,
    val connect: () -> Unit,
    val disconnect: () -> Unit,
    val connected: Boolean
)

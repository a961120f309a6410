package com.pelririo.nelkano.application

/** Installed app identified by app id, platform, version and build number. */
data class AppInstallation(
    val appId: String,
    val platform: String,
    val version: String,
    val build: Long,
)

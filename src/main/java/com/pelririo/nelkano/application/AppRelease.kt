package com.pelririo.nelkano.application

/** Release artifact of an installation, with its download URL and digest. */
data class AppRelease(
    val installation: AppInstallation,
    val url: String,
    val sha256: String,
    val bytes: Long,
    val format: String,
    val notes: String,
)

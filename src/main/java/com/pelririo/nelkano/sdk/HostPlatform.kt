package com.pelririo.nelkano.sdk

/** Platform the host runs on. */
enum class HostPlatform {
    /**
     * A when over this enum must cover both entries to be exhaustive.
     */
    ANDROID,
    DESKTOP,
}

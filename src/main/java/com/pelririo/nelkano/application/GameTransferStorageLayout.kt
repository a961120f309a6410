package com.pelririo.nelkano.application

/**
 * Storage layout together with the platform name it is identified by.
 */
enum class GameTransferStorageLayout(val platform: String) {
    /**
     * The platform string is the name each layout is identified by.
     */
    ANDROID("android"),
    DESKTOP("jvm-desktop")
}

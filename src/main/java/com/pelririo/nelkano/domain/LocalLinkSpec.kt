/*
 * Link defaults: two players, protocol and state format names, 4 MiB state cap.
 */
package com.pelririo.nelkano.domain

data class LocalLinkSpec(
    val players: Int = 2,
    val protocol: String = "gba-replicated-v1",
    val stateFormat: String = "gba-v29",
    val maxStateBytes: Int = 4 * 1024 * 1024,
)

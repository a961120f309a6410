package com.pelririo.nelkano.domain

/** One selectable value of a native engine option. */
data class NativeOptionValue(
    val id: String,
    val name: String,
)

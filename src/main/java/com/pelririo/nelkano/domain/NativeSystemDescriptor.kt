package com.pelririo.nelkano.domain

data class NativeSystemDescriptor(
    val id: String,
    val name: String,
    val extensions: List<String> = emptyList(),
    val discProbe: NativeDiscProbe? = null,
    val playerProfile: NativePlayerProfile? = null
) {
    /**
     * Also holds with no probe, since a null fallback never equals the id.
     */
    init {
        // A disc probe must not fall back to the system it belongs to.
        require(discProbe?.fallbackSystem != id)
    }
}

package com.pelririo.nelkano.domain

/**
 * Metadatos de entrega de un core remoto: origen, hash y tamaños del archivo
 * descargado y de la librería que contiene.
 */
data class NativeEngineDownload(
    val url: String,
    val size: Long,
    val sha256: String,
    val file: String,
    val librarySize: Long,
    val librarySha256: String,
    val license: String,
    val licenseFile: String,
    /**
     * Tamaño máximo de un core reempaquetado, cuando tenga sentido una cota
     * distinta a `librarySize`.
     */
    val maxRepackedSize: Long? = null,
)

package com.pelririo.nelkano.adapters.cores

/**
 * Compile-time switch for the native surface path.
 */
internal const val NDS_NATIVE_SURFACE = false

/*
 * Holds one shared zero-length byte array, visible only inside this module.
 */
package com.pelririo.nelkano.domain

internal val EmptyPcm = ByteArray(0)

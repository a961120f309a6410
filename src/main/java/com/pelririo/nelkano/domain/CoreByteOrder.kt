/*
 * Choice between little-endian and big-endian byte order.
 */
package com.pelririo.nelkano.domain

enum class CoreByteOrder { LITTLE_ENDIAN, BIG_ENDIAN }

/*
 * Pairs an encoder from bytes to string with a matching decoder.
 */
package com.pelririo.nelkano.community

data class CommunityBase64(
    val encode: (ByteArray) -> String,
    val decode: (String) -> ByteArray,
)

/*
 * Checks that a PS1 memory card image has the 128 KiB size, the header and intact directory
 * parity, then returns a copy.
 */
package com.pelririo.nelkano.domain

object Ps1CardImage {
    const val SIZE = 128 * 1024

    fun copyValidated(bytes: ByteArray): ByteArray {
        require(bytes.size == SIZE) { "La tarjeta debe ser un archivo .mcr de 128 KiB." }
        // The size check runs first, so reading indexes 0 and 1 is always in range.
        require(bytes[0] == 'M'.code.toByte() && bytes[1] == 'C'.code.toByte()) { "Cabecera de tarjeta PS1 incorrecta." }
        // Each of the first 16 blocks of 128 bytes must XOR to zero, for example block 1 covering
        // bytes 128 to 255.
        repeat(16) { entry ->
            var parity = 0
            repeat(128) { offset -> parity = parity xor (bytes[entry * 128 + offset].toInt() and 0xFF) }
            require(parity == 0) { "La tarjeta tiene un directorio dañado." }
        }
        return bytes.copyOf()
    }
}

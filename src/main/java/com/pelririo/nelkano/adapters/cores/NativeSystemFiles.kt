/*
 * Checks a system file's bytes by its name, sending key and 3DS files to native validators and
 * checking the GBA BIOS size directly.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.adapters.nativebridge.N3dsNative
import com.pelririo.nelkano.adapters.nativebridge.SwitchNative

object NativeSystemFiles {
    fun validate(name: String, bytes: ByteArray) {
        // The flag passed is true only for title.keys or seeddb.bin; unknown names throw
        // IllegalStateException, and failed checks throw IllegalArgumentException.
        when (name) {
            "title.keys", "prod.keys" -> require(
                SwitchNative.validateKeys(bytes, name == "title.keys"),
            ) { "Archivo de claves no válido" }
            "gba_bios.bin" -> require(bytes.size == 0x4000) { "La BIOS GBA debe ocupar 16 KiB" }
            "aes_keys.txt", "seeddb.bin" -> require(
                N3dsNative.validateContentKeys(bytes, name == "seeddb.bin"),
            ) { "Archivo de Nintendo 3DS no válido: $name" }
            else -> error("Archivo de sistema no admitido")
        }
    }
}

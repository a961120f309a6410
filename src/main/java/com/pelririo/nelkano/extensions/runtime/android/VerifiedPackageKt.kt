@file:JvmName("VerifiedPackageKt")

package com.pelririo.nelkano.extensions.runtime.android

import java.security.MessageDigest

const val NATIVE_MODULE_UNAVAILABLE = "Esta edición no permite módulos con código nativo externo."

/**
 * Lowercase hex, two digits per byte, so always 64 characters.
 */
fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Format 2 counts as native even with no "native." capability.
 */
fun usesExternalNativeCode(format: Int, capabilities: Set<String>): Boolean =
    format == 2 || capabilities.any { it.startsWith("native.") }

@file:JvmName("GameTransferStoreKt")

package com.pelririo.nelkano.application

/**
 * Envelope overhead plus 8 MiB (4 × 2 × 1,048,576 bytes) plus 24 bytes.
 */
val MAX_BATTERY_FILE_BYTES = ModuleSaveEnvelope.maximumOverheadBytes + 4 * 2 * 1_048_576 + 24

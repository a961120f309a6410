package com.pelririo.nelkano.adapters.cores

/** Ejecuta el readback bajo el cerrojo solo si la superficie está disponible. */
fun <T : Any> captureN3dsSurface(gate: Any, available: () -> Boolean, readback: () -> T?): T? = synchronized(gate) {
    // The availability check and the readback run under the same lock, so the surface cannot
    // become unavailable in between.
    if (available()) readback() else null
}

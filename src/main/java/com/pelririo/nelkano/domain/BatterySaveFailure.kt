/*
 * Wraps any Throwable as an IllegalStateException with a fixed Spanish message, keeping it as the
 * cause.
 */
package com.pelririo.nelkano.domain

class BatterySaveFailure(cause: Throwable) :
    IllegalStateException("No se pudo guardar el progreso al cerrar la partida.", cause)

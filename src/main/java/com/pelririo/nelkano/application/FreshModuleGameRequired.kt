/*
 * Exception whose fixed message asks the user to start a new game.
 */
package com.pelririo.nelkano.application

class FreshModuleGameRequired : IllegalStateException(
    "Este módulo necesita una partida nueva. Cierra la partida y vuelve a abrir el juego desde el principio."
)

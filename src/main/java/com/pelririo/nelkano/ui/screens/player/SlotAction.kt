/*
 * Save and load slot actions, each carrying its Spanish display title.
 */
package com.pelririo.nelkano.ui.screens.player

internal enum class SlotAction(val title: String) { SAVE("Guardar partida"), LOAD("Cargar partida") }

/*
 * Top-level app destinations, each carrying its Spanish display title.
 */
package com.pelririo.nelkano.ui.navigation

enum class AppDestination(val title: String) {
    HOME("Inicio"),
    LIBRARY("Biblioteca"),
    COMMUNITY("Comunidad"),
    SAVES("Galería"),
    SETTINGS("Ajustes"),
}

/*
 * Trims a game title, then requires 1 to 256 characters with no control characters such as line
 * breaks.
 */
package com.pelririo.nelkano.domain

fun validatedGameTitle(value: String): String {
    // Trimming runs before the checks, so a title made only of spaces fails as empty.
    val title = value.trim()
    require(title.isNotEmpty() && title.length <= 256 && title.none(Char::isISOControl)) {
        "Escribe un nombre de entre 1 y 256 caracteres, sin saltos de línea."
    }
    return title
}

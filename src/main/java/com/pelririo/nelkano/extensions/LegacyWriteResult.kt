/*
 * Runs a write operation and, only when it returns the string "true", replaces claims with
 * additions.
 */
package com.pelririo.nelkano.extensions

internal suspend fun GameModOperations.legacyWriteResult(
    operation: suspend () -> String,
    additions: List<GameModOperations.Claim>,
): String {
    val result = operation()
    if (result == "true") replaceWith(claims, additions)
    return result
}

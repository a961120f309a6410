/*
 * Checks that an automatic-save request carries only the expected session reference and returns
 * the Boolean result of the native automatic save.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference
import kotlinx.serialization.json.JsonArray

internal suspend fun SessionOwner.saveAutomatically(
    expected: SessionReference,
    arguments: JsonArray,
): Boolean {
    SessionServiceArguments.requireReference(arguments, expected, size = 1)
    return saveAutomaticallyNative(expected = expected)
}

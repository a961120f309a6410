/*
 * Resolves a host value inside the coroutine context registered for the package, if one exists.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.withContext

/**
 * With no context registered for pkg.id, EmptyCoroutineContext leaves the caller's context
 * unchanged.
 */
suspend fun AndroidExtensionOwner.nativeHost(
    pkg: VerifiedPackage,
    grant: Any,
    operation: String,
    value: String,
    synchronous: Boolean,
    authorized: Boolean,
): String = withContext(invocationContexts[pkg.id] ?: EmptyCoroutineContext) {
    // The value argument is passed on as id.
    resolveHostValue(
        pkg = pkg,
        grant = grant,
        operation = operation,
        id = value,
        synchronous = synchronous,
        authorized = authorized,
    )
}

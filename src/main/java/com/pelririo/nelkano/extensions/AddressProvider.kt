/*
 * Exposes the bootstrap's addresses function as a reusable function value.
 */
package com.pelririo.nelkano.extensions

internal fun LocalLinkBootstrap.addressProvider(): () -> List<String> = ::addresses

/*
 * Stateless singleton that overrides nothing, so CoreModPort's own definitions decide its
 * behavior.
 */
package com.pelririo.nelkano.domain

object UnsupportedCoreModPort : CoreModPort

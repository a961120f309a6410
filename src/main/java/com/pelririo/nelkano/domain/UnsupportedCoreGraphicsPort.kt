/*
 * Stateless singleton that overrides nothing, so CoreGraphicsPort's own definitions decide its
 * behavior.
 */
package com.pelririo.nelkano.domain

object UnsupportedCoreGraphicsPort : CoreGraphicsPort

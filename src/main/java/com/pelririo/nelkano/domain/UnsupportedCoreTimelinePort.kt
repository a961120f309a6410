/*
 * Stateless singleton that overrides nothing, so CoreTimelinePort's own definitions decide its
 * behavior.
 */
package com.pelririo.nelkano.domain

object UnsupportedCoreTimelinePort : CoreTimelinePort

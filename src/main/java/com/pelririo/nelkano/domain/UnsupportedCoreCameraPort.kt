/*
 * Stateless singleton that overrides nothing, so CoreCameraPort's own definitions decide its
 * behavior.
 */
package com.pelririo.nelkano.domain

object UnsupportedCoreCameraPort : CoreCameraPort

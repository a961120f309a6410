/*
 * Wraps loadAndroidComponent in a private function object that takes a component file and its zip
 * SHA-256 string and returns a loaded CompiledComponents.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.CompiledComponents

import java.io.File

/** Loads a compiled component through [loadAndroidComponent]. */
private object AndroidExtensionOwnerComponents : (File, String) -> CompiledComponents.Loaded {
  override operator fun invoke(file: File, zipSha256: String) = loadAndroidComponent(file, zipSha256)
}

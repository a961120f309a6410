/*
 * Pairs a module descriptor with its extension state as one value.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.sdk.ModuleDescriptor

data class InstalledExtension(val descriptor: ModuleDescriptor, val state: ExtensionState)

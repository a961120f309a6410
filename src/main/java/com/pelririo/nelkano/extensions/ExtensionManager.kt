/*
 * Declares extension operations: listing installed extensions and disabling one by id.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.sdk.ModuleId

interface ExtensionManager { suspend fun installed(): List<InstalledExtension>; suspend fun disable(id: ModuleId) }

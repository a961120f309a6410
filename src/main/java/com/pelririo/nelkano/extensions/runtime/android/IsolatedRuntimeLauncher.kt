/*
 * Abstracts a suspending call that binds and returns an ExtensionRuntime.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.ExtensionRuntime

internal interface IsolatedRuntimeLauncher {
    suspend fun bind(): ExtensionRuntime
}

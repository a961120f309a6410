/*
 * Wraps installedNativeEngineEndpoint as a function object with no state of its own, turning an
 * engine descriptor into an endpoint.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.adapters.cores.NativeEngineEndpoint
import com.pelririo.nelkano.adapters.cores.installedNativeEngineEndpoint
import com.pelririo.nelkano.domain.NativeEngineDescriptor

private object EngineConnector : (NativeEngineDescriptor) -> NativeEngineEndpoint {
    override fun invoke(descriptor: NativeEngineDescriptor): NativeEngineEndpoint =
        installedNativeEngineEndpoint(descriptor)
}

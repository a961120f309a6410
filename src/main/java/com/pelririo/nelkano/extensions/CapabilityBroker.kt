/*
 * Answers, as a suspend check, whether a module holds a capability within a given SDK session.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.sdk.CapabilityId
import com.pelririo.nelkano.sdk.ModuleId
import com.pelririo.nelkano.sdk.SdkSessionReference

interface CapabilityBroker {
    suspend fun isGranted(module: ModuleId, capability: CapabilityId, session: SdkSessionReference): Boolean
}

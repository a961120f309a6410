/*
 * Resolves a CoreAdapter for a system id on Android by first checking the platform availability
 * rule and then asking three sub-factories in a fixed order. The first non-null adapter wins. The
 * Chip8 factory gets only the byte reader, the Java factory adds battery storage, and the native
 * factory gets paths, game directories, keys, the optional context and RTP resources.
 */
package com.pelririo.nelkano.adapters.cores

import android.content.Context
import com.pelririo.nelkano.domain.BatteryStorage
import com.pelririo.nelkano.domain.CoreAdapter
import com.pelririo.nelkano.domain.CoreFactory
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.SystemAvailability

internal class AndroidCoreFactory(
    read: suspend (ResourceRef) -> ByteArray,
    path: suspend (ResourceRef) -> String,
    directory: suspend (GameId) -> String,
    battery: BatteryStorage,
    keysDirectory: () -> String,
    context: Context? = null,
    rtpResources: () -> RgssRtpResources = { RgssRtpResources(emptyList()) },
) : CoreFactory {
    // The list order decides priority: if two factories can serve one system id, the earlier one
    // supplies the adapter.
    private val factories: List<CoreFactory> =
        listOf(
            Chip8CoreFactory(read),
            JavaCoreFactory(read, battery),
            NativeCoreFactory(path, directory, battery, keysDirectory, context, rtpResources),
        )

    override fun adapter(systemId: String): CoreAdapter? =
        if (!SystemAvailability.ANDROID.allows(systemId)) {
            null
        } else {
            factories.firstNotNullOfOrNull { factory -> factory.adapter(systemId) }
        }
}

package com.pelririo.nelkano.modular

import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.platform.android.AndroidGameResources

/** Resource path resolution wired to the Android resource adapter. */
private class CommunityResourcePath(
    private val resources: AndroidGameResources,
) : suspend (ResourceRef) -> String? {
    /**
     * Null means the resource could not be resolved to a path.
     */
    override suspend fun invoke(
        ref: ResourceRef,
    ): String? = resources.path(ref)
}

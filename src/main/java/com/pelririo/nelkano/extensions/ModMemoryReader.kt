/*
 * Exposes readModMemory as a suspend function value that takes a session reference and memory
 * ranges and returns the reads.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.domain.CoreMemoryRange
import com.pelririo.nelkano.domain.CoreMemoryRead
import com.pelririo.nelkano.domain.SessionReference

internal fun SessionOwner.modMemoryReader(): suspend (SessionReference, List<CoreMemoryRange>) -> List<CoreMemoryRead> =
    ::readModMemory

package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.application.unpackGameArchive
import com.pelririo.nelkano.application.unpackGameArchives
import com.pelririo.nelkano.domain.NativeSystemDescriptor
import java.io.File

/**
 * Android entry points: the shared unpacking logic with native archive extraction plugged in.
 */
suspend fun unpackGameArchives(archive: File, stage: File, systems: List<NativeSystemDescriptor> = emptyList()) =
    unpackGameArchives(archive, stage, systems, ::extractNativeGameArchive)

/**
 * The filename parameter is accepted but not passed on.
 */
suspend fun unpackGameArchive(archive: File, stage: File, filename: String = archive.name) =
    unpackGameArchive(archive, stage, ::extractNativeGameArchive)

package com.pelririo.nelkano.extensions.runtime.android

// Only deletes temporary ".incoming-" archives that sit directly inside the owner's root.
suspend fun AndroidExtensionOwner.deleteIncomingArchive(pkg: VerifiedPackage): Boolean? =
    (pkg.archiveFile?.takeIf {
        // Both checks must pass; a file elsewhere or with another name is left alone and the
        // result is null.
        it.name.startsWith(".incoming-") &&
                it.canonicalFile.parentFile == root.canonicalFile
    })?.delete()

/*
 * Moves an extracted game project out of its extraction folder into an empty target, copying
 * recursively when a rename fails, and copies a matching PS1 .sbi sidecar next to a disc entry.
 * Paths are compared in canonical form, so members escaping the archive root are rejected. Copying
 * checks for coroutine cancellation per file and per buffer read.
 */
package com.pelririo.nelkano.application

import java.io.File
import kotlin.io.use
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun stageExtractedProject(
    extraction: File,
    project: File,
    target: File,
) {
    currentCoroutineContext().ensureActive()
    val root = extraction.canonicalFile
    val source = project.canonicalFile
    val destination = target.canonicalFile
    // Canonical paths resolve ".." and symlinks before the containment test.
    require(source.isDirectory && source.toPath().startsWith(root.toPath())) {
        "Proyecto fuera de la extracción"
    }
    // Neither tree may contain the other.
    require(
        !destination.toPath().startsWith(root.toPath()) &&
            !root.toPath().startsWith(destination.toPath()),
    ) { "Destino dentro de la extracción" }
    // The destination must already exist as an empty directory
    require(destination.isDirectory && destination.listFiles()?.isEmpty() == true) {
        "Destino de extracción ocupado"
    }
    // The empty target is removed so renameTo can recreate it; the copy fallback recreates it with
    // mkdirs.
    check(destination.delete())
    if (!source.renameTo(destination)) {
        copyArchiveTree(source, destination)
    }
}

suspend fun copyArchiveTree(source: File, target: File) {
    currentCoroutineContext().ensureActive()
    if (!source.isDirectory) {
        // mkdirs returns false when the folder already exists, hence the isDirectory check.
        check(target.parentFile.mkdirs() || target.parentFile.isDirectory) {
            "No se pudo preparar la carpeta de la pista: ${target.parentFile}"
        }
        source.inputStream().use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        }
        return
    }
    check(target.mkdirs() || target.isDirectory)
    // listFiles returns null on an I/O error, which becomes an exception here.
    requireNotNull(source.listFiles()).forEach { child ->
        copyArchiveTree(child, File(target, child.name))
    }
}

fun archiveMemberPath(root: File, member: File): String {
    val base = root.canonicalFile
    val path = member.canonicalFile
    require(path.toPath().startsWith(base.toPath())) { "Archivo fuera del comprimido" }
    // Root /x and member /x/a/b.iso give "a/b.iso", with forward slashes on every platform.
    return path.relativeTo(base).invariantSeparatorsPath
}

suspend fun copyPs1SbiSidecar(
    entry: File,
    sourceRoot: File,
    targetEntry: File,
) {
    val matches = entry.parentFile
        ?.listFiles()
        .orEmpty()
        .filter {
            // Stems match case-insensitively, so disc1.BIN matches DISC1.sbi.
            it.isFile &&
                it.extension.equals("sbi", ignoreCase = true) &&
                it.nameWithoutExtension.equals(
                    entry.nameWithoutExtension,
                    ignoreCase = true,
                )
        }
    require(matches.size <= 1) {
        "Varios archivos SBI para el mismo disco: ${entry.name}"
    }
    val sidecar = matches.singleOrNull() ?: return
    // The result is discarded; the call only throws if the sidecar lies outside sourceRoot.
    archiveMemberPath(sourceRoot, sidecar)
    copyArchiveTree(
        sidecar,
        File(targetEntry.parentFile, "${targetEntry.nameWithoutExtension}.sbi"),
    )
}

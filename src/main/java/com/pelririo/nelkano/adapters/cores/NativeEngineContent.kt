/*
 * Builds the resources offered to the engine for a content entry. A file whose parent name lacks a
 * .project suffix yields a single "content" resource. Otherwise that directory is walked in name
 * order within depth, count and size limits, giving a primary "content" resource followed by one
 * "content/<relative path>" per file.
 */
package com.pelririo.nelkano.adapters.cores

internal fun nativeEngineContent(entry: java.io.File): List<NativeEngineResource> {
    // Comparing canonical and absolute forms rejects an entry that is or passes through a symbolic
    // link.
    require(entry.exists() && entry.canonicalFile == entry.absoluteFile) { "native-content-missing-or-link" }
    val root = when {
        entry.isDirectory -> entry
        entry.parentFile.name.endsWith(".project") -> entry.parentFile
        else -> null
    } ?: return listOf(NativeEngineResource("content", entry))
    val rootPath = root.canonicalFile
    val files = mutableListOf<java.io.File>()
    var bytes = 0L
    // Collects regular files under the root, rejecting links, excessive depth, count and total size.
    fun visit(directory: java.io.File, depth: Int) {
        require(depth <= 24) { "native-content-depth" }
        val children = directory.listFiles()?.sortedBy { it.name } ?: error("native-content-unreadable")
        children.forEach { child ->
            require(child.canonicalFile == child.absoluteFile && child.canonicalPath.startsWith(rootPath.path + java.io.File.separator)) { "native-content-link" }
            if (child.isDirectory) visit(child, depth + 1)
            else {
                // Checked before adding, so at most 240 files are kept; entries that are neither
                // directories nor regular files also fail here.
                require(child.isFile && files.size < 240) { "native-content-file-count" }
                bytes += child.length()
                require(bytes <= 16L * 1024L * 1024L * 1024L) { "native-content-size" }
                files += child
            }
        }
    }
    visit(rootPath, 0)
    require(files.isNotEmpty()) { "native-content-empty" }
    val offers = buildList {
        add(
            NativeEngineResource(
                "content",
                if (entry.isFile) entry else files.first(),
            ),
        )
        files.mapTo(this) { file ->
            val relative = file.relativeTo(rootPath).invariantSeparatorsPath
            require(relative.length <= 1024) { "native-content-path-length" }
            NativeEngineResource("content/$relative", file)
        }
    }
    return offers
}

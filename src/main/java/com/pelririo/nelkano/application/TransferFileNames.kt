/*
 * Picks a file-name policy from the desktop OS name and checks names as relative Linux paths.
 */
package com.pelririo.nelkano.application

enum class TransferFileNames {
    PORTABLE,
    LINUX;

    fun acceptsLinuxPath(name: String): Boolean {
        if (
            name.isEmpty() ||
            name.length > 4096 ||
            name.startsWith('/') ||
            name.startsWith('\\') ||
            name.contains('\u0000') ||
            name.contains(Regex(""))
        ) {
            return false
        }
        val parts = name.split('/')
        // Empty segments catch doubled or trailing slashes, and dot segments block climbing out of
        // the target folder.
        return parts.size <= 64 && parts.none(String::isEmpty) && parts.none { it == "." || it == ".." }
    }

    companion object {
        /**
         * Only OS names starting with "Linux" select LINUX.
         */
        fun desktop(osName: String): TransferFileNames =
            if (osName.startsWith("Linux")) LINUX else PORTABLE
    }
}

/*
 * Maps operation names to the capability each one requires, adds extra capabilities for a few
 * operations, and lists the operations treated as foreground actions. An unlisted operation gets
 * null from capability and an empty set from additionalCapabilities.
 */
package com.pelririo.nelkano.sdk

object ApplicationOperations {
    private val capabilities = mapOf(
        "library.pickImport" to "library.transfer",
        "systemFiles.import" to "resources.documents",
        "saves.open" to "saves.load",
        "emulation.close" to "emulation.control",
        "emulation.volume" to "emulation.control",
        "emulation.input" to "emulation.input",
        "emulation.touch" to "emulation.input",
        "navigation.open" to "presentation.extend",
        "navigation.back" to "presentation.extend",
    )
    val foregroundActions = setOf(
        "library.pickImport",
        "systemFiles.import",
        "navigation.open",
        "navigation.back",
    )

    fun capability(operation: String): String? = capabilities[operation]

    /**
     * For example, library.pickImport needs library.transfer and also resources.documents.
     */
    fun additionalCapabilities(operation: String): Set<String> = when (operation) {
        "library.pickImport" -> setOf("resources.documents")
        "saves.open" -> setOf("library.launch")
        else -> emptySet()
    }
}

/*
 * Reserves the error-report capability for the one package whose id is ID and whose author is the
 * fixed AUTHOR value.
 */
package com.pelririo.nelkano.extensions.runtime.android

object PrivateReportAccess {
    const val ID = "nelkano.error-reports"
    const val AUTHOR = "d678dfc43349f1cf71d3bd98019c94655768685ff2b6163e5163d1b3a69df4a1"
    const val CAPABILITY = "error-reports.send"
    fun allowed(pkg: VerifiedPackage) = pkg.id == ID && pkg.author == AUTHOR && CAPABILITY in pkg.capabilities
    fun capability(method: String) = when (method) { "reports.postMultipart", "reports.acquire", "reports.diagnostics", "reports.release", "reports.list" -> CAPABILITY; else -> null }
    /**
     * A package that declares CAPABILITY without that id and author fails with
     * private-module-required.
     */
    fun validate(pkg: VerifiedPackage) { require(CAPABILITY !in pkg.capabilities || allowed(pkg)) { "private-module-required" } }
}

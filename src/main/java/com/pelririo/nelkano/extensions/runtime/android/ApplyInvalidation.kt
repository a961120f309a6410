/*
 * Drops the pending ticket, then invalidates and publishes only while the package's grant is
 * unchanged.
 */
package com.pelririo.nelkano.extensions.runtime.android

internal fun AndroidExtensionOwner.applyInvalidation(
  pkg: VerifiedPackage,
  ticket: Any,
  grant: Any,
) {
  pendingApplicationInvalidations.remove(pkg.id, ticket)
  if (grants[pkg.id] !== grant) return
  applicationServices.invalidate()
  publish()
}

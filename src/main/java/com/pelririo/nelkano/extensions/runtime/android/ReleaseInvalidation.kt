/*
 * Applies the invalidation under the lock, while the finally block still clears the pending ticket
 * if locking or applying throws.
 */
package com.pelririo.nelkano.extensions.runtime.android

internal suspend fun AndroidExtensionOwner.releaseInvalidation(
  pkg: VerifiedPackage,
  ticket: Any,
  grant: Any,
) = try {
  lock.withLock { applyInvalidation(pkg, ticket, grant) }
} finally {
  pendingApplicationInvalidations.remove(pkg.id, ticket)
}

/*
 * Persists the owner's state by delegating to persist.
 */
package com.pelririo.nelkano.extensions.runtime.android

private fun AndroidExtensionOwner.persistOwner() {
    persist()
}

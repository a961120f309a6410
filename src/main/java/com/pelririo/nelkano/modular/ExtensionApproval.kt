/*
 * Suspends until the extension owner finishes its approve step, returning that result.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner

internal suspend fun approveExtension(extensions: AndroidExtensionOwner) = extensions.approve()

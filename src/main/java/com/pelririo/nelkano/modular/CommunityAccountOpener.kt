/*
 * Forwards a request to open the community account to the extension owner, passing the profile
 * flag fixed at construction.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner

internal class CommunityAccountOpener(
  private val extensions: AndroidExtensionOwner,
  private val profile: Boolean
) {
  suspend operator fun invoke() {
    extensions.openCommunityAccount(profile)
  }
}

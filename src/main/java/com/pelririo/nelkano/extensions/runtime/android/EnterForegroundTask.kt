/*
 * A lifecycle task that reads a named extension's bundled package and author file from the app
 * assets, verifies the package bytes, and returns both.
 */
package com.pelririo.nelkano.extensions.runtime.android

internal class EnterForegroundTask(
  private val owner: AndroidExtensionOwner,
  private val name: String,
) : LifecycleTask<Pair<VerifiedPackage, String>> {
  override suspend fun run(): Pair<VerifiedPackage, String> {
    val verified = owner.context.assets.open("extensions/$name.nelkmod").use { PackageVerifier.verify(it.readBytes()) }
    // The author text is trimmed, so a trailing newline in the asset does not reach the returned
    // pair.
    val author = owner.context.assets.open("extensions/$name.author").bufferedReader().use { it.readText().trim() }
    return verified to author
  }
}

/*
 * Declares an empty subclass of the AndroidX FileProvider, inheriting all of its file-sharing
 * behavior unchanged.
 */
package com.pelririo.nelkano.modular

import androidx.core.content.FileProvider

internal class NativeEngineFileProvider : FileProvider()

/*
 * Subclasses the AndroidX FileProvider, adding no behavior of its own.
 */
package com.pelririo.nelkano.modular

import androidx.core.content.FileProvider

class AppUpdateFileProvider : FileProvider()

package com.pelririo.nelkano.ui

/** Android builds always present as Android. */
internal actual val platformNelkanoPresentation: NelkanoPresentation = NelkanoPresentation.ANDROID

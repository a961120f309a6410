package com.pelririo.nelkano.ui

/** Android builds always present as Android. */
internal val platformNelkanoPresentation: NelkanoPresentation = NelkanoPresentation.ANDROID

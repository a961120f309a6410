package com.pelririo.nelkano.ui.screens.modules

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Consumes taps with a no-op handler. */
internal val TapGestureHandler: PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures(onTap = {}) }

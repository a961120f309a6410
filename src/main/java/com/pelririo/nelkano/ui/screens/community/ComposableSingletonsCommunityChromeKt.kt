/*
 * Holds one shared RowScope composable lambda that draws nothing, for slots needing empty content.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object `ComposableSingletons$CommunityChromeKt` {
  // Empty row content slot.
  internal val `lambda$243351084`: @Composable RowScope.() -> Unit = {
  }
}

package com.pelririo.nelkano.adapters.cores

// Projects a pointer position on the view onto the NDS touchscreen, using the
// view size to place the centred, uniformly scaled NDS screens.
internal fun ndsSurfaceTouch(
  x: Float,
  y: Float,
  width: Int,
  height: Int,
  portrait: Boolean,
  screenMode: Int,
  pressed: Boolean,
): NdsSurfaceTouch {
  // Reject degenerate view sizes, non-finite coordinates and unknown screen
  // modes with an inactive touch.
  if (
    width <= 0 || height <= 0 ||
    !x.isFinite() || !y.isFinite() ||
    screenMode !in 0..2
  ) return NdsSurfaceTouch(0, 0, false)
  // Screen mode 0 shows both 256x192 screens: side by side in landscape,
  // stacked in portrait. Other modes show a single screen.
  val dualScreens = screenMode == 0
  val logicalWidth = if (dualScreens && !portrait) 512f else 256f
  val logicalHeight = if (dualScreens && portrait) 384f else 192f
  // Uniform scale fitting the layout inside the view; a 1024x600 landscape view in dual mode gives
  // min(2.0, 3.125) = 2.0.
  val scale = minOf(width / logicalWidth, height / logicalHeight)
  // Subtracting half the unused width undoes the centring; in that example the layout is 1024
  // wide, so the offset is 0.
  val nds = (x - (width - logicalWidth * scale) * 0.5f) / scale
  val ndsY0 = (y - (height - logicalHeight * scale) * 0.5f) / scale
  val insideLogical = nds >= 0f && nds < logicalWidth && ndsY0 >= 0f && ndsY0 < logicalHeight
  // Mode 2 always accepts touch, mode 1 never does, and in dual mode only the
  // lower (portrait) or right (landscape) screen does. Coordinates are then
  // made local to that screen.
  val ndsTouch = insideLogical && (screenMode == 2 || dualScreens && (
    if (portrait) ndsY0 >= 192f else nds >= 256f
    ))
  // Outside positions are clamped into 0..255, so a touch is still reported with in-range
  // coordinates while its active flag is false.
  val localX = when {
    dualScreens && !portrait -> nds - 256f
    else -> nds
  }.toInt().coerceIn(0, 255)
  val localY = when {
    dualScreens && portrait -> ndsY0 - 192f
    else -> ndsY0
  }.toInt().coerceIn(0, 191)
  // The active flag needs a press inside the layout on a touch-enabled screen; ndsTouch already
  // implies insideLogical.
  return NdsSurfaceTouch(localX, localY, pressed && insideLogical && ndsTouch)
}

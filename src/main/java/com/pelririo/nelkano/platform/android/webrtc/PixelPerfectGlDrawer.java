/*
 * Wraps WebRTC's GlRectDrawer so that frames are sampled with nearest-neighbour filtering. Each
 * draw call first binds the frame's texture or textures and sets both the minification and
 * magnification filters to GL_NEAREST. It then passes the same arguments unchanged to the wrapped
 * drawer. The filter is a texture parameter, so it stays on the texture after the draw.
 */
package com.pelririo.nelkano.platform.android.webrtc;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;

/** Delegates to WebRTC's renderer while forcing nearest-neighbor texture filtering. */
public final class PixelPerfectGlDrawer implements RendererCommon.GlDrawer {
  private final GlRectDrawer delegate = new GlRectDrawer();

  @Override public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                                int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    // External OES textures need their own target constant, because setting the filter on
    // GL_TEXTURE_2D would not affect them.
    setNearest(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId, 0);
    delegate.drawOes(oesTextureId, texMatrix, frameWidth, frameHeight, viewportX, viewportY, viewportWidth, viewportHeight);
  }

  @Override public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                                int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    setNearest(GLES20.GL_TEXTURE_2D, textureId, 0);
    delegate.drawRgb(textureId, texMatrix, frameWidth, frameHeight, viewportX, viewportY, viewportWidth, viewportHeight);
  }

  @Override public void drawYuv(int[] textures, float[] texMatrix, int frameWidth, int frameHeight,
                                int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    // Each YUV plane gets its own unit, so plane i is bound on GL_TEXTURE0 + i while its filters
    // are set. With three planes, units 0, 1 and 2 are touched.
    for (int i = 0; i < textures.length; i++) setNearest(GLES20.GL_TEXTURE_2D, textures[i], i);
    // Unit 0 is made active again after the loop, so the wrapped drawer does not start from the
    // last plane's unit.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    delegate.drawYuv(textures, texMatrix, frameWidth, frameHeight, viewportX, viewportY, viewportWidth, viewportHeight);
  }

  /**
   * As a side effect, the texture is left bound on the given unit and that unit is left active.
   */
  private static void setNearest(int target, int textureId, int unit) {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
    GLES20.glBindTexture(target, textureId);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
  }

  @Override public void release() { delegate.release(); }
}

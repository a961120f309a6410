/*
 * Decodes compressed image bytes with BitmapFactory into unscaled ARGB_8888 pixels, returning
 * width, height, pixel array and an empty error string, or through failure a zero-size result with
 * a message; the bitmap is recycled on every path after its pixels are copied.
 */
package com.pelririo.nelkano.adapters.nativebridge.rpgmaker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class RgssAndroidImageBridge {
  private static final int MAX_PIXELS = 64 * 1024 * 1024;

  public static Object[] decode(byte[] encoded) {
    Bitmap bitmap = null;
    try {
      if (encoded == null || encoded.length == 0) return failure("Encoded image is empty");
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      options.inScaled = false;
      bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
      if (bitmap == null) return failure("Android could not decode the image");
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      long pixels = (long) width * (long) height;
      // The long product avoids int overflow, and capping at MAX_PIXELS keeps the int cast below
      // exact; a 1000×800 image gives an 800000-entry array.
      if (width <= 0 || height <= 0 || pixels > MAX_PIXELS) {
        return failure("Decoded image dimensions exceed host limits");
      }
      int[] values = new int[(int) pixels];
      bitmap.getPixels(values, 0, width, 0, 0, width, height);
      return new Object[]{Integer.valueOf(width), Integer.valueOf(height), values, ""};
    } catch (RuntimeException | OutOfMemoryError error) {
      String message = error.getMessage();
      return failure(message == null || message.isBlank()
          ? error.getClass().getSimpleName() : message);
    } finally {
      if (bitmap != null) bitmap.recycle();
    }
  }

  private static Object[] failure(String error) {
    return new Object[]{Integer.valueOf(0), Integer.valueOf(0), new int[0], error};
  }

  private RgssAndroidImageBridge() {}
}

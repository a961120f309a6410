/*
 * Static methods that each forward to a single Android or JDK constructor, cast or call and return
 * its result unchanged; they hold no state and need no call order.
 */
package core.nes.fds;

import android.graphics.RuntimeShader;
import android.view.PixelCopy;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.stream.BaseStream;
import java.util.zip.ZipInputStream;

/**
 * Static wrappers around platform and library constructors, casts and calls; each one just
 * forwards to the call it names.
 */
public final class PlatformCallWrappers {
    public static RuntimeShader newRuntimeShader(String str) {
        // Builds a RuntimeShader from shader source text.
        return new RuntimeShader(str);
    }

    public static void noOp1() {
    }

    public static PixelCopy.OnPixelCopyFinishedListener asPixelCopyListener(Object obj) {
        // Unchecked cast; a wrong object type throws ClassCastException here.
        return (PixelCopy.OnPixelCopyFinishedListener) obj;
    }

    public static UncheckedIOException newUncheckedIOException(String str, IOException iOException) {
        // Wraps a checked IOException so it can pass through lambdas.
        return new UncheckedIOException(str, iOException);
    }

    /**
     * iterator() is a terminal stream operation, so the stream cannot be used again after this
     * call.
     */
    public static Iterator iterator(BaseStream baseStream) {
        return baseStream.iterator();
    }

    public static CompletableFuture newCompletableFuture() {
        // Returns a raw, incomplete future; nothing depending on it proceeds until some holder
        // completes it.
        return new CompletableFuture();
    }

    public static ZipInputStream newZipInputStream(InputStream inputStream, Charset charset) {
        // Opens a ZipInputStream that decodes entry names with the given charset.
        return new ZipInputStream(inputStream, charset);
    }

    public static void noOp2() {
    }

    public static void noOp3() {
    }

    public static void noOp4() {
    }
}

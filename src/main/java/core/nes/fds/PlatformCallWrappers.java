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
public final /* synthetic */ class PlatformCallWrappers {
    /* synthetic */ public static /* synthetic */ RuntimeShader newRuntimeShader(String str) {
        // Builds a RuntimeShader from shader source text.
        return new RuntimeShader(str);
    }

    /* synthetic */ public static /* synthetic */ void noOp1() {
    }

    /* synthetic */ public static /* synthetic */ PixelCopy.OnPixelCopyFinishedListener asPixelCopyListener(Object obj) {
        // Unchecked cast; a wrong object type throws ClassCastException here.
        return (PixelCopy.OnPixelCopyFinishedListener) obj;
    }

    /* synthetic */ public static /* synthetic */ UncheckedIOException newUncheckedIOException(String str, IOException iOException) {
        // Wraps a checked IOException so it can pass through lambdas.
        return new UncheckedIOException(str, iOException);
    }

    /* synthetic */ public static /* synthetic */ Iterator iterator(BaseStream baseStream) {
        return baseStream.iterator();
    }

    /* synthetic */ public static /* synthetic */ CompletableFuture newCompletableFuture() {
        return new CompletableFuture();
    }

    /* synthetic */ public static /* synthetic */ ZipInputStream newZipInputStream(InputStream inputStream, Charset charset) {
        // Opens a ZipInputStream that decodes entry names with the given charset.
        return new ZipInputStream(inputStream, charset);
    }

    /* synthetic */ public static /* synthetic */ void noOp2() {
    }

    /* synthetic */ public static /* synthetic */ void noOp3() {
    }

    /* synthetic */ public static /* synthetic */ void noOp4() {
    }
}

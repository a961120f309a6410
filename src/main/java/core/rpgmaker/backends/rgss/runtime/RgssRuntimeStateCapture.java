package core.rpgmaker.backends.rgss.runtime;

import java.io.IOException;
import java.io.OutputStream;

/** Captured runtime state that can be written to a stream. */
public interface RgssRuntimeStateCapture extends AutoCloseable {
    /**
     * Size estimate in bytes, for example to size buffers before writeTo is called.
     */
    long estimatedBytes();
    long targetFrame();
    void writeTo(OutputStream output) throws IOException;
    @Override void close();
}

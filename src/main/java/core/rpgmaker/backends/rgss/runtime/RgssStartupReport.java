package core.rpgmaker.backends.rgss.runtime;

import java.nio.file.Path;

/** What a prepare or start attempt reached; frameRevision is -1 when no frame was seen. */
public record RgssStartupReport(RgssStartupStatus status, Path root, int scriptCount, int frames,
        int width, int height, long frameRevision, int visiblePixels, long elapsedMillis,
        String message, Throwable failure) {
}

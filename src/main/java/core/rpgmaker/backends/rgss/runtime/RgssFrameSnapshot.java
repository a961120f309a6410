package core.rpgmaker.backends.rgss.runtime;

/** Read view of a composed frame. */
public interface RgssFrameSnapshot {
    int[] argbPixels();
    int viewportWidth();
    int viewportHeight();
    int graphicsFrameCount();

    /** Defaults to the graphics frame count. */
    default long frameRevision() { return graphicsFrameCount(); }
}

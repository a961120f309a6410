/*
 * Holds everything a successful start produced and owns its shutdown: closing it releases the
 * scene and then the prepared project the scene was built from.
 */
package core.rpgmaker.backends.rgss.runtime;

/** A started project: its scene, the startup report and the first visible frame. */
public final class RgssStartedProject implements AutoCloseable {
    private final RgssPreparedProject project;
    private final RgssXpPlayableScene scene;
    private final RgssStartupReport report;
    /**
     * Stored as passed, without a copy; firstFrame() hands out clones so callers cannot alter this
     * array.
     */
    private final int[] firstFrame;

    RgssStartedProject(RgssPreparedProject project, RgssXpPlayableScene scene,
            RgssStartupReport report, int[] firstFrame) {
        this.project = project;
        this.scene = scene;
        this.report = report;
        this.firstFrame = firstFrame;
    }

    public RgssPreparedProject project() { return project; }
    public RgssXpPlayableScene scene() { return scene; }
    public RgssStartupReport report() { return report; }
    public int[] firstFrame() { return firstFrame.clone(); }

    /** Closes the scene first, then the prepared project. */
    @Override public void close() {
        try {
            // The finally block still closes the project when closing the scene throws.
            scene.close();
        } finally {
            project.close();
        }
    }
}

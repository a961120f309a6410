/*
 * Immutable answer to whether state capture is available now, with a reason when it is not.
 */
package core.rpgmaker.backends.rgss.runtime;

/** Whether a runtime can capture its state now, and why not when it cannot. */
public final class RgssStateCapability {
    /**
     * One shared instance, so supported() never allocates.
     */
    private static final RgssStateCapability SUPPORTED = new RgssStateCapability(true, "");
    private final boolean supported;
    private final String reason;

    private RgssStateCapability(boolean supported, String reason) {
        this.supported = supported;
        this.reason = reason;
    }

    public static RgssStateCapability supported() { return SUPPORTED; }

    public static RgssStateCapability unsupported(String reason) {
        // A null or blank reason is replaced by a default, so an unsupported result always carries
        // readable text.
        return new RgssStateCapability(false,
                reason == null || reason.isBlank() ? "RGSS state capture is unavailable" : reason);
    }

    public boolean isSupported() { return supported; }
    public String reason() { return reason; }
}

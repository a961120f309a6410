/*
 * Receives restore phase notifications and can request cancellation; NONE ignores phases and never
 * cancels.
 */
package core.rpgmaker.backends.rgss.runtime;

public interface RgssStateRestoreObserver {
    default void onPhase(RgssStateRestorePhase phase) {}
    default boolean isCancelled() { return false; }

    RgssStateRestoreObserver NONE = new RgssStateRestoreObserver() {};
}

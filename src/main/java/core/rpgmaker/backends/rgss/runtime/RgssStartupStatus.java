/*
 * Carried in RgssStartupReport.status, which RgssStartupException puts at the front of its
 * message.
 */
package core.rpgmaker.backends.rgss.runtime;

/** Outcome of preparing and starting an RGSS project. */
public enum RgssStartupStatus {
    READY,
    INVALID_PROJECT,
    TIMEOUT,
    FRAME_FAILURE,
    EXTERNAL_API_FAILURE,
    SCRIPT_FAILURE
}

/*
 * Categories a probe assigns to the path it was given.
 */
package core.rpgmaker;

public enum RpgMakerProbeVerdict {
    OK,
    MISSING_ASSETS,
    UNSUPPORTED,
    NEEDS_EXTRACT,
    NOT_FOUND
}

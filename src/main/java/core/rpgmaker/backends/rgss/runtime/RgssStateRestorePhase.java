/*
 * Names the restore stages reported to an observer through onPhase.
 */
package core.rpgmaker.backends.rgss.runtime;

public enum RgssStateRestorePhase {
    VALIDATING,
    PREPARING_BOOT,
    LOADING_SCRIPTS,
    LOADING_CHECKPOINT,
    RESTORING_SCENE,
    RENDERING
}

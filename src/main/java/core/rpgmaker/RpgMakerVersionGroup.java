/*
 * Families of editions that share one layout check.
 */
package core.rpgmaker;

public enum RpgMakerVersionGroup {
    MV_MZ,
    RM2K_2K3,
    RGSS
}

/*
 * RPG Maker editions a probe can report, each with a display label and a group. The group decides
 * which folder layout a directory probe validates.
 */
package core.rpgmaker;

public enum RpgMakerVersion {
    MV("RPG Maker MV", RpgMakerVersionGroup.MV_MZ),
    MZ("RPG Maker MZ", RpgMakerVersionGroup.MV_MZ),
    RM2000_2003("RPG Maker 2000/2003", RpgMakerVersionGroup.RM2K_2K3),
    XP("RPG Maker XP", RpgMakerVersionGroup.RGSS),
    VX("RPG Maker VX", RpgMakerVersionGroup.RGSS),
    VX_ACE("RPG Maker VX Ace", RpgMakerVersionGroup.RGSS);

    private final String label;
    private final RpgMakerVersionGroup group;

    RpgMakerVersion(String label, RpgMakerVersionGroup group) {
        this.label = label;
        this.group = group;
    }

    public String label() {
        return label;
    }

    public RpgMakerVersionGroup group() {
        return group;
    }
}

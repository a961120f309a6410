/*
 * Immutable description of an event's displayed graphic: a tile id or a character sheet name, plus
 * direction, pattern, opacity and blend type, with the values normalized when it is built.
 */
package core.rpgmaker.backends.rgss.data;

public final class RgssEventGraphicSummary {
    /**
     * Shared instance with no tile and no name, so hasGraphic is false; its direction is 2 and its
     * pattern 0.
     */
    public static final RgssEventGraphicSummary EMPTY = new RgssEventGraphicSummary(0, "", 2, 0);

    private final int tileId;
    private final String characterName;
    private final int direction;
    private final int pattern;
    private final int opacity;
    private final int blendType;

    /**
     * Defaults opacity to 255 and blend type to 0.
     */
    public RgssEventGraphicSummary(int tileId, String characterName, int direction, int pattern) {
        this(tileId, characterName, direction, pattern, 255, 0);
    }

    /**
     * Clamps tileId and blendType to at least 0 and opacity to 0 through 255, so 300 becomes 255
     * and -5 becomes 0. A null name becomes empty, and direction and pattern are stored as given.
     */
    public RgssEventGraphicSummary(int tileId, String characterName, int direction, int pattern, int opacity, int blendType) {
        this.tileId = Math.max(0, tileId);
        this.characterName = characterName == null ? "" : characterName;
        this.direction = direction;
        this.pattern = pattern;
        this.opacity = Math.max(0, Math.min(255, opacity));
        this.blendType = Math.max(0, blendType);
    }

    public int tileId() {
        return tileId;
    }

    public String characterName() {
        return characterName;
    }

    public int direction() {
        return direction;
    }

    public int pattern() {
        return pattern;
    }

    public int opacity() {
        return opacity;
    }

    public int blendType() {
        return blendType;
    }

    public boolean hasGraphic() {
        // True when there is a positive tile id or a non-empty character name.
        return tileId > 0 || !characterName.isEmpty();
    }
}

/*
 * Immutable actor record built by RgssActorReader. Most getters return fields as stored.
 * parameterValue reads stat values out of the optional parameters table and falls back to a
 * caller-given default whenever a lookup cannot produce a usable number.
 */
package core.rpgmaker.backends.rgss.data;

public final class RgssActorSummary {
    private final int id;
    private final String name;
    private final String characterName;
    private final int characterHue;
    private final int classId;
    private final int initialLevel;
    private final int finalLevel;
    private final RgssTable parameters;
    private final int weaponId;
    private final int armor1Id;
    private final int armor2Id;
    private final int armor3Id;
    private final int armor4Id;

    public RgssActorSummary(int id, String name, String characterName, int characterHue, int classId, int initialLevel, int finalLevel, RgssTable parameters, int weaponId, int armor1Id, int armor2Id, int armor3Id, int armor4Id) {
        this.id = id;
        this.name = name;
        this.characterName = characterName;
        this.characterHue = characterHue;
        this.classId = classId;
        this.initialLevel = initialLevel;
        this.finalLevel = finalLevel;
        this.parameters = parameters;
        this.weaponId = weaponId;
        this.armor1Id = armor1Id;
        this.armor2Id = armor2Id;
        this.armor3Id = armor3Id;
        this.armor4Id = armor4Id;
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String characterName() {
        return characterName;
    }

    public int characterHue() {
        return characterHue;
    }

    public int classId() {
        return classId;
    }

    public int initialLevel() {
        return initialLevel;
    }

    public int finalLevel() {
        return finalLevel;
    }

    /**
     * False for a null table, and also for a table with a zero-sized axis.
     */
    public boolean hasParameters() {
        return parameters != null && parameters.xSize() > 0 && parameters.ySize() > 0;
    }

    public RgssTable parameters() {
        return parameters;
    }

    /**
     * Lookups are tried in order: table[parameterId][level], then table[parameterId][level - 1],
     * then the swapped layout table[level][parameterId]. A negative level is clamped to 0. For
     * example, with xSize 6 and ySize 100, level 100 misses the first lookup, so row 99 is used.
     * The level - 1 step only rescues a level exactly one past the end, because level 101 also
     * misses row 100.
     */
    public int parameterValue(int parameterId, int level, int fallback) {
        if (parameters == null || parameterId < 0) {
            return fallback;
        }
        int safeLevel = Math.max(0, level);
        if (parameterId < parameters.xSize() && safeLevel < parameters.ySize()) {
            return usableParameterValue(parameterId, parameters.tileId(parameterId, safeLevel, 0), fallback);
        }
        int fallbackLevel = Math.max(0, level - 1);
        if (parameterId < parameters.xSize() && fallbackLevel < parameters.ySize()) {
            return usableParameterValue(parameterId, parameters.tileId(parameterId, fallbackLevel, 0), fallback);
        }
        if (safeLevel < parameters.xSize() && parameterId < parameters.ySize()) {
            return usableParameterValue(parameterId, parameters.tileId(safeLevel, parameterId, 0), fallback);
        }
        return fallback;
    }

    public int weaponId() {
        return weaponId;
    }

    public int armor1Id() {
        return armor1Id;
    }

    public int armor2Id() {
        return armor2Id;
    }

    public int armor3Id() {
        return armor3Id;
    }

    public int armor4Id() {
        return armor4Id;
    }

    /**
     * Parameter 0 rejects values of 1 or less, parameter 1 accepts 0 but rejects negatives, and
     * every other id rejects 0 or below. For example, value 0 is returned for id 1 but replaced by
     * fallback for id 2.
     */
    private static int usableParameterValue(int parameterId, int value, int fallback) {
        if (parameterId == 0 && value <= 1) {
            return fallback;
        }
        return parameterId == 1 ? (value < 0 ? fallback : value) : (value <= 0 ? fallback : value);
    }
}

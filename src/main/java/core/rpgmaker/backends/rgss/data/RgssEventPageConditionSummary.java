/*
 * Holds the activation checks of one event page as read from a page condition: two switch checks,
 * a variable check and a self-switch check, each with a validity flag and its operand. Instances
 * are immutable. hasAnyCondition is what RgssEventSummary uses to decide whether a page has no
 * conditions.
 */
package core.rpgmaker.backends.rgss.data;

public final class RgssEventPageConditionSummary {
    /**
     * Shared instance with every flag false, returned by empty(). RgssMapReader and
     * RgssEventPageSummary substitute it when a condition is absent, so a page's condition() is
     * not null.
     */
    private static final RgssEventPageConditionSummary EMPTY = new RgssEventPageConditionSummary(false, 0, false, 0, false, 0, 0, false, "");

    private final boolean switch1Valid;
    private final int switch1Id;
    private final boolean switch2Valid;
    private final int switch2Id;
    private final boolean variableValid;
    private final int variableId;
    private final int variableValue;
    private final boolean selfSwitchValid;
    private final String selfSwitchCh;

    public RgssEventPageConditionSummary(boolean switch1Valid, int switch1Id, boolean switch2Valid, int switch2Id, boolean variableValid, int variableId, int variableValue, boolean selfSwitchValid, String selfSwitchCh) {
        this.switch1Valid = switch1Valid;
        this.switch1Id = switch1Id;
        this.switch2Valid = switch2Valid;
        this.switch2Id = switch2Id;
        this.variableValid = variableValid;
        this.variableId = variableId;
        this.variableValue = variableValue;
        this.selfSwitchValid = selfSwitchValid;
        // A null self-switch letter becomes an empty string, so selfSwitchCh() never returns null.
        this.selfSwitchCh = selfSwitchCh == null ? "" : selfSwitchCh;
    }

    public static RgssEventPageConditionSummary empty() {
        return EMPTY;
    }

    public boolean switch1Valid() {
        return switch1Valid;
    }

    public int switch1Id() {
        return switch1Id;
    }

    public boolean switch2Valid() {
        return switch2Valid;
    }

    public int switch2Id() {
        return switch2Id;
    }

    public boolean variableValid() {
        return variableValid;
    }

    public int variableId() {
        return variableId;
    }

    public int variableValue() {
        return variableValue;
    }

    public boolean selfSwitchValid() {
        return selfSwitchValid;
    }

    public String selfSwitchCh() {
        return selfSwitchCh;
    }

    /**
     * True when at least one of the four validity flags is set. Ids and values are ignored, so a
     * page with switch1Id 5 but switch1Valid false still counts as having no condition.
     */
    public boolean hasAnyCondition() {
        return switch1Valid || switch2Valid || variableValid || selfSwitchValid;
    }
}

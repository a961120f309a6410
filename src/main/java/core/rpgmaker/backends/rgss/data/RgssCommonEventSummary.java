/*
 * Immutable common event record. commands is copied into an unmodifiable list, so later changes to
 * the caller's list are not seen. It must be non-null, because the ArrayList copy throws on null.
 * A null name is stored as "".
 */
package core.rpgmaker.backends.rgss.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssCommonEventSummary {
    private final int id;
    private final String name;
    private final int trigger;
    private final int switchId;
    private final List<RgssEventCommandSummary> commands;

    public RgssCommonEventSummary(int id, String name, int trigger, int switchId,
            List<RgssEventCommandSummary> commands) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.trigger = trigger;
        this.switchId = switchId;
        this.commands = Collections.unmodifiableList(new ArrayList<>(commands));
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public int trigger() {
        return trigger;
    }

    public int switchId() {
        return switchId;
    }

    public List<RgssEventCommandSummary> commands() {
        return commands;
    }
}

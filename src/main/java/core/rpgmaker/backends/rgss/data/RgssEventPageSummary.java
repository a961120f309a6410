/*
 * Immutable description of one event page: its trigger, passability flag, movement settings,
 * optional move route, graphic, activation condition and command list. The constructors form a
 * chain that fills in defaults and ends in the ten-argument one. That constructor clamps the
 * movement values, replaces a null graphic or condition with the shared empty instances, and
 * copies the command list into a read-only list. RgssMapReader builds pages through the full
 * constructor, and RgssEventSummary reads condition() to choose its active page.
 */
package core.rpgmaker.backends.rgss.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssEventPageSummary {
    /**
     * Trigger codes held in trigger; the constructors store whatever value they are given without
     * checking it against these five.
     */
    public static final int TRIGGER_ACTION_BUTTON = 0;
    public static final int TRIGGER_PLAYER_TOUCH = 1;
    public static final int TRIGGER_EVENT_TOUCH = 2;
    public static final int TRIGGER_AUTORUN = 3;
    public static final int TRIGGER_PARALLEL = 4;

    private final int trigger;
    private final boolean through;
    private final int moveType;
    private final int moveSpeed;
    private final int moveFrequency;
    private final core.rpgmaker.backends.rgss.data.RgssMoveRouteSummary moveRoute;
    private final boolean alwaysOnTop;
    private final RgssEventGraphicSummary graphic;
    private final RgssEventPageConditionSummary condition;
    private final List<RgssEventCommandSummary> commands;

    public RgssEventPageSummary(int trigger, boolean through, List<RgssEventCommandSummary> commands) {
        this(trigger, through, RgssEventGraphicSummary.EMPTY, RgssEventPageConditionSummary.empty(), commands);
    }

    public RgssEventPageSummary(int trigger, boolean through, RgssEventPageConditionSummary condition, List<RgssEventCommandSummary> commands) {
        this(trigger, through, RgssEventGraphicSummary.EMPTY, condition, commands);
    }

    public RgssEventPageSummary(int trigger, boolean through, RgssEventGraphicSummary graphic, RgssEventPageConditionSummary condition, List<RgssEventCommandSummary> commands) {
        // Defaults used when movement is not supplied: move type 0, speed 3, frequency 3 and no
        // move route.
        this(trigger, through, 0, 3, 3, null, graphic, condition, commands);
    }

    public RgssEventPageSummary(int trigger, boolean through, int moveType, int moveSpeed, int moveFrequency, core.rpgmaker.backends.rgss.data.RgssMoveRouteSummary moveRoute, RgssEventGraphicSummary graphic, RgssEventPageConditionSummary condition, List<RgssEventCommandSummary> commands) {
        this(trigger, through, moveType, moveSpeed, moveFrequency, moveRoute, false, graphic, condition, commands);
    }

    /**
     * commands must not be null, because the ArrayList copy throws on a null collection; moveRoute
     * may be null and is stored as given.
     */
    public RgssEventPageSummary(int trigger, boolean through, int moveType, int moveSpeed, int moveFrequency, core.rpgmaker.backends.rgss.data.RgssMoveRouteSummary moveRoute, boolean alwaysOnTop, RgssEventGraphicSummary graphic, RgssEventPageConditionSummary condition, List<RgssEventCommandSummary> commands) {
        this.trigger = trigger;
        this.through = through;
        // Negative move types become 0; larger values are kept unchanged.
        this.moveType = Math.max(0, moveType);
        // Speed and frequency are clamped to 1..6, so 0 becomes 1 and 9 becomes 6.
        this.moveSpeed = Math.max(1, Math.min(6, moveSpeed));
        this.moveFrequency = Math.max(1, Math.min(6, moveFrequency));
        this.moveRoute = moveRoute;
        this.alwaysOnTop = alwaysOnTop;
        this.graphic = graphic == null ? RgssEventGraphicSummary.EMPTY : graphic;
        this.condition = condition == null ? RgssEventPageConditionSummary.empty() : condition;
        // Copying before wrapping means later changes to the caller's list do not show through
        // commands().
        this.commands = Collections.unmodifiableList(new ArrayList<>(commands));
    }

    public int trigger() {
        return trigger;
    }

    public boolean through() {
        return through;
    }

    public int moveType() {
        return moveType;
    }

    public int moveSpeed() {
        return moveSpeed;
    }

    public int moveFrequency() {
        return moveFrequency;
    }

    public core.rpgmaker.backends.rgss.data.RgssMoveRouteSummary moveRoute() {
        return moveRoute;
    }

    public boolean alwaysOnTop() {
        return alwaysOnTop;
    }

    public RgssEventGraphicSummary graphic() {
        return graphic;
    }

    public RgssEventPageConditionSummary condition() {
        return condition;
    }

    public List<RgssEventCommandSummary> commands() {
        return commands;
    }
}

/*
 * Immutable move route: repeat and skippable flags plus an ordered list of move commands, copied
 * into a read-only list. RgssMapReader obtains one for each page from RgssEventCommandReader, and
 * RgssEventPageSummary stores it as given, possibly null.
 */
package core.rpgmaker.backends.rgss.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssMoveRouteSummary {
    private final boolean repeat;
    private final boolean skippable;
    private final List<RgssMoveCommandSummary> commands;

    public RgssMoveRouteSummary(boolean repeat, boolean skippable, List<RgssMoveCommandSummary> commands) {
        this.repeat = repeat;
        this.skippable = skippable;
        this.commands = Collections.unmodifiableList(new ArrayList<RgssMoveCommandSummary>(commands));
    }

    public boolean repeat() {
        return repeat;
    }

    public boolean skippable() {
        return skippable;
    }

    public List<RgssMoveCommandSummary> commands() {
        return commands;
    }
}

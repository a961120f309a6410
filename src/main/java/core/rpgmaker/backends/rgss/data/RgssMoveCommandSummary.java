/*
 * Immutable record of one move-route command: an integer code and its parameters, copied into a
 * read-only list so later changes to the caller's list do not show through.
 */
package core.rpgmaker.backends.rgss.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssMoveCommandSummary {
    private final int code;
    private final List<Object> parameters;

    public RgssMoveCommandSummary(int code, List<Object> parameters) {
        this.code = code;
        this.parameters = Collections.unmodifiableList(new ArrayList<Object>(parameters));
    }

    public int code() {
        return code;
    }

    public List<Object> parameters() {
        return parameters;
    }
}

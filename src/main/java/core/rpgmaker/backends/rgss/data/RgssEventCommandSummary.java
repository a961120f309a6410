/*
 * Immutable holder for one event command: its code, its indent and the parameter values built by
 * RgssEventCommandReader. Typed accessors return a fallback or null instead of failing on an
 * out-of-range index or an unexpected type.
 */
package core.rpgmaker.backends.rgss.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssEventCommandSummary {
    private final int code;
    private final int indent;
    private final List<Object> parameters;

    public RgssEventCommandSummary(int code, int indent, List<Object> parameters) {
        this.code = code;
        this.indent = indent;
        // Copies the list, so later changes to the caller's list do not reach this summary;
        // parameters must not be null.
        this.parameters = Collections.unmodifiableList(new ArrayList<>(parameters));
    }

    public int code() {
        return code;
    }

    public int indent() {
        return indent;
    }

    public List<Object> parameters() {
        return parameters;
    }

    public int intParameter(int index, int fallback) {
        if (index < 0 || index >= parameters.size()) {
            return fallback;
        }
        Object value = parameters.get(index);
        // Any Number is truncated by intValue; null, strings and lists give the fallback.
        return value instanceof Number number ? number.intValue() : fallback;
    }

    public String textParameter(int index, String fallback) {
        if (index < 0 || index >= parameters.size()) {
            return fallback;
        }
        Object value = parameters.get(index);
        // A non-null value of any type is converted with String.valueOf, so Integer 5 gives "5";
        // only null yields the fallback.
        return value == null ? fallback : String.valueOf(value);
    }

    public <T> T objectParameter(int index, Class<T> type) {
        if (index < 0 || index >= parameters.size()) {
            return null;
        }
        Object value = parameters.get(index);
        // Gives null for an out-of-range index, for a null parameter or for a value of another
        // type.
        return type.isInstance(value) ? type.cast(value) : null;
    }
}

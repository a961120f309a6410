/*
 * Pairs an ivar name with its RgssMarshalValue. RgssMarshalValue keeps a list of these for OBJECT
 * values and looks them up by name.
 */
package core.rpgmaker.backends.rgss.marshal;

public final class RgssMarshalIvar {
    private final String name;
    private final RgssMarshalValue value;

    public RgssMarshalIvar(String name, RgssMarshalValue value) {
        this.name = name;
        this.value = value;
    }

    public String name() {
        return name;
    }

    public RgssMarshalValue value() {
        return value;
    }
}

/*
 * Holds one key and one value of a HASH value. RgssMarshalValue keeps these pairs as a list in the
 * order given and does not check keys for duplicates.
 */
package core.rpgmaker.backends.rgss.marshal;

public final class RgssMarshalPair {
    private final RgssMarshalValue key;
    private final RgssMarshalValue value;

    public RgssMarshalPair(RgssMarshalValue key, RgssMarshalValue value) {
        this.key = key;
        this.value = value;
    }

    public RgssMarshalValue key() {
        return key;
    }

    public RgssMarshalValue value() {
        return value;
    }
}

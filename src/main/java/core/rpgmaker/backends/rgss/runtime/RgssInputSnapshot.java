/*
 * Immutable holder for one frame's pressed and triggered buttons, extended key names and text.
 * Each constructor copies its sets into unmodifiable insertion-ordered sets, and turns null sets
 * into empty ones and null text into an empty string.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Device input visible to one RGSS frame. */
public final class RgssInputSnapshot {
    private final Set<Integer> pressed;
    private final Set<Integer> triggered;
    private final Set<String> extendedPressed;
    private final String text;

    public RgssInputSnapshot(Set<Integer> pressed, Set<Integer> triggered) {
        this(pressed, triggered, "");
    }

    public RgssInputSnapshot(Set<Integer> pressed, Set<Integer> triggered, String text) {
        this(pressed, triggered, Collections.emptySet(), text);
    }

    public RgssInputSnapshot(Set<Integer> pressed, Set<Integer> triggered,
                             Set<String> extendedPressed, String text) {
        // Copying means later changes to the caller's sets do not reach this snapshot.
        this.pressed = immutableCopy(pressed);
        this.triggered = immutableCopy(triggered);
        this.extendedPressed = immutableStringCopy(extendedPressed);
        this.text = text == null ? "" : text;
    }

    public Set<Integer> pressed() { return pressed; }
    public Set<Integer> triggered() { return triggered; }
    public Set<String> extendedPressed() { return extendedPressed; }
    public String text() { return text; }

    /**
     * Membership test on the stored set; the int is boxed for the lookup.
     */
    public boolean pressed(int button) { return pressed.contains(button); }
    public boolean triggered(int button) { return triggered.contains(button); }

    private static Set<Integer> immutableCopy(Set<Integer> keys) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(keys == null ? Collections.emptySet() : keys));
    }

    private static Set<String> immutableStringCopy(Set<String> keys) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(keys == null ? Collections.emptySet() : keys));
    }
}

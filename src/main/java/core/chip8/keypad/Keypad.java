/*
 * Tracks the pressed state of 16 keys, indexed 0 to 15, with a lookup for the lowest pressed key
 * and snapshot and restore of all states.
 */
package core.chip8.keypad;

import java.util.Arrays;

public class Keypad {

    private boolean[] keys = new boolean[16];

    public void clear() {
        Arrays.fill(keys, false);
    }

    public void press(int key) {
        keys[key] = true;
    }

    public void release(int key) {
        keys[key] = false;
    }

    public boolean isPressed(int key) {
        return keys[key];
    }

    /**
     * Scans upward and returns the lowest pressed index, or -1 when none is pressed; with keys 3
     * and 9 held it returns 3.
     */
    public int firstPressedKey() {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i]) {
                return i;
            }
        }
        return -1;
    }

    public boolean[] copyKeys() {
        return keys.clone();
    }

    /**
     * Keys beyond a shorter source are left released.
     */
    public void loadKeys(boolean[] source) {
        int count = Math.min(keys.length, source.length);
        for (int i = 0; i < count; i++) {
            keys[i] = source[i];
        }
        for (int i = count; i < keys.length; i++) {
            keys[i] = false;
        }
    }
}

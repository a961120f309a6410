/*
 * Tracks which NgpButton values are pressed and packs them into a 7-bit mask whose bit positions
 * are the enum ordinals. The same mask, written as a 4-byte int, is the whole saved state, and
 * loadState rebuilds the set from those bits, so reordering the enum changes both the mask and how
 * saved data is read.
 */
package core.neogeopocket.shared.input;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumSet;

/**
 * Estado de entrada digital de Neo Geo Pocket.
 *
 * El mapeo de bits sigue el orden de {@link NgpButton}:
 * D0=UP, D1=DOWN, D2=LEFT, D3=RIGHT, D4=A, D5=B, D6=OPTION.
 */
public final class Joypad {

    private final EnumSet<NgpButton> pressed = EnumSet.noneOf(NgpButton.class);

    public void reset() { pressed.clear(); }

    public void setPressed(NgpButton button, boolean isPressed) {
        if (isPressed) pressed.add(button); else pressed.remove(button);
    }

    public boolean isPressed(NgpButton button) { return pressed.contains(button); }

    /** Máscara de bits (D0-D6) de los botones pulsados. */
    public int systemLeverMask() {
        int mask = 0;
        // Each bit is the button's ordinal, e.g. UP and A pressed give 0x01 | 0x10 = 0x11.
        for (NgpButton button : pressed) mask |= 1 << button.ordinal();
        return mask & 0x7F;
    }

    public byte[] saveState() {
        try {
            var out = new ByteArrayOutputStream();
            new DataOutputStream(out).writeInt(systemLeverMask());
            return out.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException("No se pudo guardar estado de joypad NGP", ex);
        }
    }

    public void loadState(byte[] data) {
        try {
            int mask = new DataInputStream(new ByteArrayInputStream(data)).readInt();
            // The set is cleared only after the int has been read, so a short array leaves the
            // current buttons unchanged; mask bits above the enum's ordinals are ignored.
            pressed.clear();
            for (NgpButton button : NgpButton.values()) {
                if ((mask & (1 << button.ordinal())) != 0) pressed.add(button);
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException("Estado de joypad NGP incompatible", ex);
        }
    }

    public String debugSummary() { return pressed.toString(); }
}

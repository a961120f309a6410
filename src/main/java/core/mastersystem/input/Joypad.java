/*
 * Tracks which controller buttons are held and turns them into active-low port bytes, where a held
 * button clears its bit and a released one leaves it at 1. Player one fills bits 0 to 5 of port
 * DC. The player-two encoders spread over DC bits 6 to 7 and DD bits 0 to 3, and START has its own
 * byte. Every encoder reads the one pressed set, so the player-two bytes report the same buttons
 * as player one. State is saved as a bitmask indexed by enum ordinal.
 */
package core.mastersystem.input;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumSet;

public final class Joypad {
    private final EnumSet<SmsButton> pressed = EnumSet.noneOf(SmsButton.class);

    public void setPressed(SmsButton button, boolean down) {
        // A null button is ignored here, and isPressed returns false for it.
        if (button == null) return;
        if (down) pressed.add(button);
        else pressed.remove(button);
    }

    public boolean isPressed(SmsButton button) {
        return button != null && pressed.contains(button);
    }

    public void reset() { pressed.clear(); }

    /**
     * With UP and BUTTON_1 held: 0xFF with bits 0 and 4 cleared gives 0xEE; bits 6 and 7 always
     * stay 1.
     */
    public int portDcBitsForPlayerOne() {
        int value = 0xFF;
        value = clearIfPressed(value, SmsButton.UP, 0);
        value = clearIfPressed(value, SmsButton.DOWN, 1);
        value = clearIfPressed(value, SmsButton.LEFT, 2);
        value = clearIfPressed(value, SmsButton.RIGHT, 3);
        value = clearIfPressed(value, SmsButton.BUTTON_1, 4);
        value = clearIfPressed(value, SmsButton.BUTTON_2, 5);
        return value & 0xFF;
    }

    /**
     * Only bits 6 and 7 can be cleared; with DOWN held the result is 0x7F.
     */
    public int portDcHighBitsForPlayerTwo() {
        int value = 0xFF;
        value = clearIfPressed(value, SmsButton.UP, 6);
        value = clearIfPressed(value, SmsButton.DOWN, 7);
        return value & 0xFF;
    }

    /**
     * Bits 4 to 7 always stay 1.
     */
    public int portDdBitsForPlayerTwo() {
        int value = 0xFF;
        value = clearIfPressed(value, SmsButton.LEFT, 0);
        value = clearIfPressed(value, SmsButton.RIGHT, 1);
        value = clearIfPressed(value, SmsButton.BUTTON_1, 2);
        value = clearIfPressed(value, SmsButton.BUTTON_2, 3);
        return value & 0xFF;
    }

    /**
     * With START held the result is 0x7F, and 0xFF otherwise.
     */
    public int gameGearStartBits() {
        return clearIfPressed(0xFF, SmsButton.START, 7) & 0xFF;
    }

    public byte[] saveState() {
        try {
            var bytes = new ByteArrayOutputStream();
            var out = new DataOutputStream(bytes);
            int bits = 0;
            // Each button takes the bit of its ordinal, so LEFT (2) and START (6) save as 0x44,
            // and reordering the enum changes the saved format.
            for (SmsButton button : pressed) bits |= 1 << button.ordinal();
            out.writeInt(bits);
            return bytes.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void loadState(byte[] state) {
        try {
            // The read comes before clear(), so an array shorter than four bytes throws and leaves
            // the pressed set unchanged.
            int bits = new DataInputStream(
                new ByteArrayInputStream(state)).readInt();
            pressed.clear();
            // Bits above the last ordinal are ignored.
            for (SmsButton button : SmsButton.values()) {
                if ((bits & (1 << button.ordinal())) != 0) pressed.add(button);
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException("Estado de mando SMS incompatible", ex);
        }
    }

    private int clearIfPressed(int value, SmsButton button, int bit) {
        return pressed.contains(button) ? value & ~(1 << bit) : value;
    }
}

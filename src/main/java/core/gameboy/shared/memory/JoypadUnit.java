/*
 * Models the joypad register. The set of held buttons becomes an active-low register value, chosen
 * by the two select bits, and press reports whether a press newly pulls a selected line low.
 */
package core.gameboy.shared.memory;

import core.gameboy.shared.joypad.Button;

import java.io.Serializable;
import java.util.EnumSet;

final class JoypadUnit implements Serializable {
    private static final long serialVersionUID = 1L;

    private final EnumSet<Button> pressed = EnumSet.noneOf(Button.class);

    int read(int select) {
        // Bits 6-7 read as 1 and bits 4-5 echo the select. A clear select bit enables its group;
        // if both groups are enabled, their lines are ANDed together. Example: select 0x20 with
        // LEFT held gives 0xEF & ~0x02 = 0xED.
        int data = 0x0F | (select & 0x30) | 0xC0;
        if ((select & 0x10) == 0) {
            if (pressed.contains(Button.RIGHT)) {
                data &= ~0x01;
            }
            if (pressed.contains(Button.LEFT)) {
                data &= ~0x02;
            }
            if (pressed.contains(Button.UP)) {
                data &= ~0x04;
            }
            if (pressed.contains(Button.DOWN)) {
                data &= ~0x08;
            }
        }
        if ((select & 0x20) == 0) {
            if (pressed.contains(Button.A)) {
                data &= ~0x01;
            }
            if (pressed.contains(Button.B)) {
                data &= ~0x02;
            }
            if (pressed.contains(Button.SELECT)) {
                data &= ~0x04;
            }
            if (pressed.contains(Button.START)) {
                data &= ~0x08;
            }
        }
        return data & 0xFF;
    }

    boolean press(Button button, int select) {
        boolean before = hasPressedSelected(select);
        pressed.add(button);
        // Returns true only when no selected line was low before and one is low after. Pressing a
        // second button, or a button in an unselected group, therefore returns false.
        return !before && hasPressedSelected(select);
    }

    void release(Button button) {
        pressed.remove(button);
    }

    private boolean hasPressedSelected(int select) {
        return (read(select) & 0x0F) != 0x0F;
    }

    int writeSelect(int current, int value) {
        // Only bits 4-5 come from the written value; all other bits of the current register are
        // kept.
        return (current & 0xCF) | (value & 0x30);
    }
}

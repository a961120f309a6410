/*
 * Counts down from a 16-bit reload value assembled from two byte writes and raises an IRQ flag
 * when the count runs out. writeControl sets the repeat and enable bits and re-arms the counter.
 * clock then decrements once per set tick. On a tick that finds the counter at zero, it asserts
 * the IRQ and then either reloads (when repeat is set) or disables itself.
 */
package core.nes.fds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * FDS IRQ timer.
 *
 * <p>Models the reload, repeat, IRQ enable, and IRQ acknowledge behavior.
 */
final class FdsIrqTimer {
    private static final int TIMER_REPEAT = 0x01;
    private static final int TIMER_IRQ_ENABLE = 0x02;

    private int reload;
    private int counter;
    private boolean enabled;
    private boolean repeat;
    private boolean irq;

    void reset() {
        reload = 0;
        counter = 0;
        enabled = false;
        repeat = false;
        irq = false;
    }

    /**
     * Neither half touches counter; a new reload value only takes effect at the next arm or repeat
     * reload.
     */
    void setReloadLow(int value) {
        reload = (reload & 0xFF00) | (value & 0x00FF);
    }

    void setReloadHigh(int value) {
        reload = (reload & 0x00FF) | ((value & 0x00FF) << 8);
    }

    void writeControl(int value) {
        repeat = (value & TIMER_REPEAT) != 0;
        enabled = (value & TIMER_IRQ_ENABLE) != 0;
        arm();
    }

    void disable() {
        enabled = false;
        irq = false;
    }

    /** Only ticks with {@code tick} set decrement the counter. */
    void clock(boolean tick) {
        // While irq is set the counter is frozen, so nothing reloads again until clearIrq or
        // disable.
        if (!tick || !enabled || irq) return;
        // Example: reload 2 arms counter to 2; ticks take it to 1, then 0, and the third tick
        // asserts the IRQ, so the IRQ comes on tick reload+1.
        if (counter <= 0) {
            irq = true;
            if (repeat) counter = reload;
            else enabled = false;
        } else {
            counter--;
        }
    }

    boolean irqAsserted() {
        return irq;
    }

    void clearIrq() {
        irq = false;
    }

    /**
     * Loads the counter from the reload value; a zero reload with IRQ enabled
     * asserts the IRQ immediately.
     */
    private void arm() {
        counter = reload;
        irq = false;
        if (enabled && counter == 0) {
            irq = true;
            if (!repeat) enabled = false;
        }
    }

    void writeState(DataOutputStream oos) throws IOException {
        oos.writeInt(reload);
        oos.writeInt(counter);
        oos.writeBoolean(enabled);
        oos.writeBoolean(repeat);
        oos.writeBoolean(irq);
    }

    /**
     * Fields must be read in exactly the order writeState wrote them.
     */
    void readState(DataInputStream ois) throws IOException {
        reload = ois.readInt();
        counter = ois.readInt();
        enabled = ois.readBoolean();
        repeat = ois.readBoolean();
        irq = ois.readBoolean();
    }
}

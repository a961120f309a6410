/*
 * Keeps MBC3 clock time as one seconds count in the range [0, 512 days) and derives the five RTC
 * registers from it on demand. Every live read, write, save and serialization first calls update.
 * That adds the wall-clock seconds since lastEpochSeconds unless the halt bit 0x40 is set, and
 * passing the 512-day limit sets the carry bit 0x80. Latching copies the live registers so that
 * reads stay frozen. The battery methods save and restore the count together with a host epoch, so
 * time spent offline is added on load.
 */
package core.gameboy.shared.memory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.LongSupplier;

/**
 * MBC3's RTC, counting seconds over one 512-day period, ticking in real time
 * unless halted, and serializing into the de facto 48-byte battery format.
 */
final class Mbc3Rtc implements Serializable {
    /** Size of one RTC battery-save snapshot (two sets of five registers and a 64-bit epoch). */
    static final int BATTERY_BYTES = 48;

    /**
     * 44,236,800 seconds; the 9-bit day counter wraps at this point.
     */
    private static final long PERIOD_SECONDS = 512L * 24 * 60 * 60;
    private static final long serialVersionUID = 1L;

    /**
     * Register order everywhere is seconds, minutes, hours, day low byte, then the day high bit
     * combined with the control flags.
     */
    private final int[] latchedRegisters = new int[5];
    /**
     * This field is transient, so readObject sets it again to the system clock.
     */
    private transient LongSupplier clock;
    private transient long lastEpochSeconds;
    private long seconds;
    private int control;
    private boolean latched;
    private int latchWrite;

    Mbc3Rtc(LongSupplier clock) {
        this.clock = clock;
        this.lastEpochSeconds = clock.getAsLong();
    }

    Mbc3Rtc() {
        this(() -> System.currentTimeMillis() / 1000L);
    }

    static Mbc3Rtc fromLegacy(long epochSeconds, int[] liveAndLatched, boolean latched, int latchWrite) {
        Mbc3Rtc rtc = new Mbc3Rtc();
        // An epoch in the future gives a negative gap, which is clamped to 0 so nothing is added.
        // Only the latched copy is taken from the array.
        rtc.advance(Math.max(0L, rtc.lastEpochSeconds - epochSeconds));
        System.arraycopy(liveAndLatched, 0, rtc.latchedRegisters, 0, 5);
        rtc.latched = latched;
        rtc.latchWrite = latchWrite;
        return rtc;
    }

    void latch(int value) {
        int data = value & 0xff;
        // A latch needs a 0x00 write followed by 0x01. Writing 0x01 again does not relatch,
        // because latchWrite then already holds 1.
        if (latchWrite == 0 && data == 0x01) {
            update();
            for (int i = 0; i < 5; i++) {
                latchedRegisters[i] = liveRegister(i);
            }
            latched = true;
        }
        latchWrite = data;
    }

    int read(int index) {
        if (latched) {
            return latchedRegisters[index];
        }
        update();
        return liveRegister(index);
    }

    void write(int index, int value) {
        update();
        int current = liveRegister(index);
        switch (index) {
            // Each case shifts the count by the difference between the written and the current
            // field value, leaving the other fields alone. Writing minutes 5 over minutes 10
            // subtracts 300 seconds.
            case 0 -> seconds += (value & 63) - current;
            case 1 -> seconds += (value & 63) * 60 - current * 60;
            case 2 -> seconds += (value & 31) * 3_600 - current * 3_600;
            case 3 -> seconds += (value & 255) * 86_400 - current * 86_400;
            case 4 -> {
                // Bit 0 is the ninth day-counter bit (256 days).
                seconds += ((value & 1) - (current & 1)) * 22_118_400L;
                // Writing register 4 replaces both the halt and the carry flag, so the carry can
                // be cleared this way.
                control = value & 0xC0;
            }
            default -> throw new IllegalArgumentException("RTC register");
        }
        // floorMod keeps the count in range even after a negative adjustment.
        seconds = Math.floorMod(seconds, PERIOD_SECONDS);
    }

    byte[] batteryData() {
        update();
        ByteBuffer buffer = ByteBuffer.allocate(BATTERY_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (int index = 0; index < 5; index++) {
            // The layout is two 20-byte register sets followed by an 8-byte epoch. In the first
            // set, register 3 holds the whole day count rather than its low byte.
            buffer.putInt(index == 3 ? (int) (seconds / 86_400L) : liveRegister(index));
        }
        for (int index = 0; index < 5; index++) {
            buffer.putInt(liveRegister(index));
        }
        buffer.putLong(lastEpochSeconds);
        return buffer.array();
    }

    void loadBatteryData(byte[] data) {
        // A 44-byte snapshot has a 4-byte unsigned epoch instead of an 8-byte one. Any other size,
        // or an out-of-range register below, returns without changing state.
        if (data.length != 44 && data.length != BATTERY_BYTES) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int[] values = new int[10];
        for (int index = 0; index < values.length; index++) {
            values[index] = buffer.getInt();
        }
        for (int set = 0; set < 2; set++) {
            int offset = set * 5;
            // Register 4 may carry only the halt, carry and day-high bits (mask 0xC1); a day field
            // up to 511 passes.
            if (values[offset] < 0
                    || values[offset] > 63
                    || values[offset + 1] < 0
                    || values[offset + 1] > 63
                    || values[offset + 2] < 0
                    || values[offset + 2] > 31
                    || values[offset + 3] < 0
                    || values[offset + 3] > 511
                    || (values[offset + 4] & ~0xC1) != 0) {
                return;
            }
        }
        long epoch = data.length == BATTERY_BYTES ? buffer.getLong() : Integer.toUnsignedLong(buffer.getInt());
        if (epoch < 0) {
            return;
        }
        // The time comes from the second set in the 48-byte form and from the first set in the
        // 44-byte form. The latched copy always takes the second set.
        int offset = data.length == BATTERY_BYTES ? 5 : 0;
        int days = values[offset + 3] | ((values[offset + 4] & 0x01) << 8);
        seconds = (values[offset]
                + values[offset + 1] * 60L
                + values[offset + 2] * 3_600L
                + days * 86_400L) % PERIOD_SECONDS;
        control = values[offset + 4] & 0xC0;
        System.arraycopy(values, 5, latchedRegisters, 0, 5);
        latched = false;
        latchWrite = 0;
        lastEpochSeconds = clock.getAsLong();
        // Offline seconds are added only when the clock is not halted and the stored epoch is
        // nonzero and earlier than now; a save 3,600 s old adds one hour.
        if ((control & 0x40) == 0 && epoch > 0 && lastEpochSeconds > epoch) {
            advance(lastEpochSeconds - epoch);
        }
    }

    private int liveRegister(int index) {
        return switch (index) {
            case 0 -> (int) (seconds % 60);
            case 1 -> (int) ((seconds / 60) % 60);
            case 2 -> (int) ((seconds / 3_600) % 24);
            case 3 -> (int) ((seconds / 86_400) & 0xff);
            // Bit 0 is day bit 8. Because seconds stays below 512 days, the shift yields only 0 or
            // 1.
            case 4 -> control | ((int) (seconds / 86_400L) >> 8);
            default -> throw new IllegalArgumentException("RTC register");
        };
    }

    private void update() {
        long now = clock.getAsLong();
        // A clock that moved backwards adds nothing but still rebases lastEpochSeconds, so later
        // updates count from the new value.
        if ((control & 0x40) == 0 && now > lastEpochSeconds) {
            advance(now - lastEpochSeconds);
        }
        lastEpochSeconds = now;
    }

    private void advance(long elapsed) {
        // Carry is set when the sum reaches the period. Reducing elapsed modulo the period first
        // keeps the addition in range for huge gaps.
        if (elapsed >= PERIOD_SECONDS || seconds + elapsed >= PERIOD_SECONDS) {
            control |= 0x80;
        }
        seconds = (seconds + elapsed % PERIOD_SECONDS) % PERIOD_SECONDS;
    }

    private void writeObject(ObjectOutputStream output) throws IOException {
        update();
        output.defaultWriteObject();
    }

    private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
        input.defaultReadObject();
        // After deserialization the clock restarts from the current time, so time between
        // serialization and restore is not added.
        clock = () -> System.currentTimeMillis() / 1000L;
        lastEpochSeconds = clock.getAsLong();
    }
}

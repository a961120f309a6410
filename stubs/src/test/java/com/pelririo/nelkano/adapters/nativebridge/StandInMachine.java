package com.pelririo.nelkano.adapters.nativebridge;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Test stand-in for the native emulator engines (the JNI libraries are not in the tree): one
 * plain machine per handle that shows a solid colour of the system's screen size, turns to
 * PRESSED_COLOUR while any button is held, counts frames and keeps that state in its save states.
 * It emulates no guest code.
 */
final class StandInMachine {
    static final int IDLE_COLOUR = 0xFF203040;
    static final int PRESSED_COLOUR = 0xFF40A020;

    /**
     * Handles count up from 1 and are never reused, so 0, which open returns for an unreadable
     * file, is never a live handle.
     */
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, StandInMachine> MACHINES = new ConcurrentHashMap<>();

    final int width;
    final int height;
    volatile int buttons;
    volatile long frames;
    volatile byte[] memory = new byte[0];
    /** The colour last copied out of the machine (0 before the first copy). */
    volatile int copied;

    private StandInMachine(int width, int height) {
        this.width = width;
        this.height = height;
    }

    static long create(int width, int height) {
        long handle = NEXT.getAndIncrement();
        MACHINES.put(handle, new StandInMachine(width, height));
        return handle;
    }

    static StandInMachine of(long handle) {
        StandInMachine machine = MACHINES.get(handle);
        if (machine == null) throw new IllegalStateException("stand-in handle " + handle + " is closed");
        return machine;
    }

    static void destroy(long handle) {
        MACHINES.remove(handle);
    }

    void button(int index, boolean pressed) {
        buttons = pressed ? buttons | (1 << index) : buttons & ~(1 << index);
    }

    int[] frame() {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, buttons == 0 ? IDLE_COLOUR : PRESSED_COLOUR);
        return pixels;
    }

    boolean copyFrame(int[] target) {
        if (target == null || target.length < width * height) return false;
        Arrays.fill(target, 0, width * height, buttons == 0 ? IDLE_COLOUR : PRESSED_COLOUR);
        return true;
    }

    byte[] save() {
        // The frame count as a big-endian long, then the button mask as an int; restore accepts
        // only this 12-byte length.
        return ByteBuffer.allocate(12).putLong(frames).putInt(buttons).array();
    }

    boolean restore(byte[] state) {
        if (state == null || state.length != 12) return false;
        ByteBuffer buffer = ByteBuffer.wrap(state);
        frames = buffer.getLong();
        buttons = buffer.getInt();
        return true;
    }
}

/*
 * Carries emulator frames from a producer thread to subscribed consumers through one latest-frame
 * slot per system and screen pair. publishArgb copies pixels into a slot under the shared lock,
 * but only when some subscriber's filter accepts that pair. It also schedules at most one drain
 * task on the executor at a time. The drain task takes pending slots one by one and delivers each
 * frame to the matching subscribers outside the lock. It then hands the delivered array back to
 * its slot as a spare for reuse. close stops publishing and subscribing, drops every subscriber
 * and slot, and shuts down the executor only when the hub created it.
 */
package com.pelririo.nelkano.platform.android.media;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Mailbox/latest-frame channel for emulator output.
 *
 * Producers replace a per-stream slot instead of enqueueing every frame, so an
 * undelivered frame is overwritten by the next one and memory does not grow.
 * Consumers receive a borrowed buffer and must not retain it after onFrame
 * returns.
 */
public final class EmulationFrameHub implements AutoCloseable {
    /**
     * Returned by subscribe; close removes that one registration, and closing it again has no
     * further effect.
     */
    public interface Subscription extends AutoCloseable {
        /** Unsubscribes without a checked exception. */
        @Override void close();
    }

    /**
     * Called while the hub lock is held, both when deciding whether to copy a frame and when
     * choosing the recipients of a delivery.
     */
    public interface FrameFilter {
        boolean accepts(EmulationSystem system, EmulationScreen screen);
    }

    /**
     * Called on the executor thread, outside the hub lock, once per delivered frame; a
     * RuntimeException it throws is swallowed and the other listeners still run.
     */
    public interface FrameListener {
        void onFrame(ArgbFrame frame);
    }

    /**
     * View of one delivered frame; pixels is the slot's delivery array, whose length is exactly
     * width times height.
     */
    public static final class ArgbFrame {
        public final EmulationSystem system;
        public final EmulationScreen screen;
        public final int[] pixels; // borrowed; invalid after onFrame returns
        public final int width;
        public final int height;
        public final long timestampNs;
        /**
         * Slot the frame came from, used by releaseFrame to hand the array back.
         */
        private final Slot owner;

        private ArgbFrame(EmulationSystem system, EmulationScreen screen, int[] pixels,
                          int width, int height, long timestampNs, Slot owner) {
            this.system = system;
            this.screen = screen;
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            this.timestampNs = timestampNs;
            this.owner = owner;
        }
    }

    private static final class Subscriber {
        final FrameFilter filter;
        final FrameListener listener;

        Subscriber(FrameFilter filter, FrameListener listener) {
            this.filter = filter;
            this.listener = listener;
        }
    }

    /**
     * Buffer set for one system and screen pair: pendingPixels holds the newest undelivered copy,
     * deliveryPixels the array currently lent to listeners, and sparePixels a delivered array kept
     * for the next publish of the same size. Each array moves from one field to the next and the
     * field it left is nulled, so no two fields share an array.
     */
    private static final class Slot {
        int[] pendingPixels;
        int[] deliveryPixels;
        int[] sparePixels;
        int width;
        int height;
        long timestampNs;
        /**
         * Set by publishArgb and cleared when nextFrameLocked hands the frame to drain.
         */
        boolean pending;
    }

    /**
     * Guards subscribers, slots, drainScheduled and closed.
     */
    private final Object lock = new Object();
    private final Executor executor;
    /**
     * Non-null only when the hub built its own executor, so close never shuts down an executor it
     * was given.
     */
    private final ExecutorService ownedExecutor;
    private final List<Subscriber> subscribers = new ArrayList<>();
    private final Map<EmulationSystem, EnumMap<EmulationScreen, Slot>> slots =
            new EnumMap<>(EmulationSystem.class);

    /**
     * True while a drain task is queued or running; keeps the executor from receiving one task per
     * published frame.
     */
    private boolean drainScheduled;
    private boolean closed;

    public EmulationFrameHub() {
        // A single daemon thread, so deliveries run one at a time and the thread does not keep the
        // JVM alive.
        this(Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "nelkano-frame-hub");
            thread.setDaemon(true);
            return thread;
        }), true);
    }

    /** Package-visible constructor for a caller-supplied executor, which close() leaves running. */
    EmulationFrameHub(Executor executor) {
        this(executor, false);
    }

    private EmulationFrameHub(Executor executor, boolean ownsExecutor) {
        this.executor = executor;
        this.ownedExecutor = ownsExecutor && executor instanceof ExecutorService
                ? (ExecutorService) executor
                : null;
    }

    /**
     * Each call adds a separate registration, even for the same listener, and its Subscription
     * removes only that one, because Subscriber is compared by identity.
     */
    public Subscription subscribe(FrameFilter filter, FrameListener listener) {
        if (filter == null || listener == null) {
            throw new IllegalArgumentException("filter/listener");
        }
        Subscriber subscriber = new Subscriber(filter, listener);
        synchronized (lock) {
            // After close the slots are gone and an owned executor is stopped, so a new
            // registration could never receive a frame.
            if (closed) throw new IllegalStateException("Frame hub closed");
            subscribers.add(subscriber);
        }
        return () -> {
            synchronized (lock) {
                subscribers.remove(subscriber);
            }
        };
    }

    /**
     * Copies the source frame once, and only when at least one consumer
     * currently wants the stream.
     */
    public boolean publishArgb(EmulationSystem system, EmulationScreen screen, int[] pixels,
                               int width, int height, long timestampNs) {
        if (system == null || screen == null || pixels == null
                || width <= 0 || height <= 0) {
            return false;
        }
        // Example: width 4 and height 3 give length 12, so a 10-element array is rejected, while a
        // 16-element array is accepted and only its first 12 values are copied.
        int length = width * height;
        if (pixels.length < length) return false;

        synchronized (lock) {
            // With no accepting filter the frame is dropped before any copy or slot creation, and
            // false tells the producer nothing was published.
            if (closed || !hasConsumerLocked(system, screen)) return false;
            Slot slot = slots
                    .computeIfAbsent(system, unused -> new EnumMap<>(EmulationScreen.class))
                    .computeIfAbsent(screen, unused -> new Slot());
            // An undelivered array of the right size is overwritten in place, which is how a newer
            // frame replaces one that drain has not yet taken.
            if (slot.pendingPixels == null || slot.pendingPixels.length != length) {
                // Otherwise the spare from the last delivery is reused if its length matches, and
                // a new array is allocated only when it does not, for example after the frame size
                // changes.
                if (slot.sparePixels != null && slot.sparePixels.length == length) {
                    slot.pendingPixels = slot.sparePixels;
                    slot.sparePixels = null;
                } else {
                    slot.pendingPixels = new int[length];
                }
            }
            System.arraycopy(pixels, 0, slot.pendingPixels, 0, length);
            slot.width = width;
            slot.height = height;
            slot.timestampNs = timestampNs;
            slot.pending = true;
            // Only the first publish since the last drain finished queues a task; later ones just
            // refresh slots that the running drain will pick up.
            if (!drainScheduled) {
                drainScheduled = true;
                executor.execute(this::drain);
            }
            return true;
        }
    }

    public int subscriberCount() {
        synchronized (lock) {
            return subscribers.size();
        }
    }

    public boolean hasConsumer(EmulationSystem system, EmulationScreen screen) {
        if (system == null || screen == null) return false;
        synchronized (lock) {
            return !closed && hasConsumerLocked(system, screen);
        }
    }

    /**
     * Caller must hold the lock; true as soon as any one filter accepts the pair.
     */
    private boolean hasConsumerLocked(EmulationSystem system, EmulationScreen screen) {
        for (Subscriber subscriber : subscribers) {
            if (subscriber.filter.accepts(system, screen)) return true;
        }
        return false;
    }

    /**
     * Each pass takes one frame and a snapshot of matching subscribers under the lock, then calls
     * the listeners without it. Listeners may therefore publish or subscribe without deadlock, and
     * a subscription closed during a delivery still receives that frame.
     */
    private void drain() {
        for (;;) {
            ArgbFrame frame;
            List<Subscriber> captured;
            synchronized (lock) {
                frame = nextFrameLocked();
                if (frame == null) {
                    // Cleared in the same locked block that found nothing pending. A concurrent
                    // publish therefore either sees the flag set and is picked up by this loop, or
                    // sees it clear and schedules a fresh drain.
                    drainScheduled = false;
                    return;
                }
                captured = new ArrayList<>();
                for (Subscriber subscriber : subscribers) {
                    if (subscriber.filter.accepts(frame.system, frame.screen)) {
                        captured.add(subscriber);
                    }
                }
            }

            try {
                for (Subscriber subscriber : captured) {
                    try {
                        subscriber.listener.onFrame(frame);
                    } catch (RuntimeException ignored) {
                        // a failing consumer does not stop delivery to the others
                    }
                }
            } finally {
                // In a finally block so the array goes back to its slot however the listener loop
                // exits.
                releaseFrame(frame);
            }
        }
    }

    /**
     * Scans systems and then screens in enum declaration order and returns the first pending slot,
     * so when several are pending the earliest in that order is delivered first. Moving the array
     * from pending to delivery leaves pendingPixels null, so the next publish for this slot writes
     * into a different array.
     */
    private ArgbFrame nextFrameLocked() {
        for (Map.Entry<EmulationSystem, EnumMap<EmulationScreen, Slot>> system : slots.entrySet()) {
            for (Map.Entry<EmulationScreen, Slot> screen : system.getValue().entrySet()) {
                Slot slot = screen.getValue();
                if (!slot.pending || slot.pendingPixels == null) continue;
                slot.pending = false;
                slot.deliveryPixels = slot.pendingPixels;
                slot.pendingPixels = null;
                return new ArgbFrame(system.getKey(), screen.getKey(), slot.deliveryPixels,
                        slot.width, slot.height, slot.timestampNs, slot);
            }
        }
        return null;
    }

    private void releaseFrame(ArgbFrame frame) {
        synchronized (lock) {
            Slot slot = frame.owner;
            // Returns the array as spare only if the slot still lends this very array; otherwise
            // the slot is left unchanged.
            if (slot.deliveryPixels != frame.pixels) return;
            slot.deliveryPixels = null;
            slot.sparePixels = frame.pixels;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // From here on, publishArgb and hasConsumer return false and subscribe throws; a drain
            // still queued on a caller-supplied executor finds no slots and just clears its flag.
            closed = true;
            subscribers.clear();
            slots.clear();
        }
        // Interrupts the hub's own thread; a caller-supplied executor is left running.
        if (ownedExecutor != null) ownedExecutor.shutdownNow();
    }
}

/*
 * Buffers PCM byte chunks between a producer calling submit and WebRTC pulling through
 * fillWebRtcBuffer, and keeps counters for diagnostics. submit copies the data into a FIFO that
 * holds at most 24 chunks and evicts the oldest when full. fillWebRtcBuffer first drops stale
 * chunks, then copies across chunk boundaries into the destination, zero-fills any shortfall, and
 * returns the timestamp of the last chunk it read. The queue and the chunk offsets are touched
 * only under lock; the counters are atomics read without it.
 */
package com.pelririo.nelkano.platform.android.streaming;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

final class StreamingAudioBridge {
    /**
     * When 24 chunks are already queued, each new submit evicts the oldest one and increments
     * droppedChunks.
     */
    private static final int MAX_QUEUED_CHUNKS = 24;

    private final Object lock = new Object();
    private final ArrayDeque<AudioChunk> queue = new ArrayDeque<>();
    private final AtomicLong submittedBuffers = new AtomicLong();
    private final AtomicLong submittedBytes = new AtomicLong();
    private final AtomicLong submittedNonSilentBuffers = new AtomicLong();
    private final AtomicLong injectedCallbacks = new AtomicLong();
    private final AtomicLong injectedBytes = new AtomicLong();
    private final AtomicLong injectedSourceBytes = new AtomicLong();
    private final AtomicLong underflowBytes = new AtomicLong();
    private final AtomicLong droppedChunks = new AtomicLong();
    private final AtomicLong lastSubmittedTimestampNs = new AtomicLong();
    private final AtomicLong lastInjectedTimestampNs = new AtomicLong();
    private final AtomicLong lastQueueDelayMs = new AtomicLong();
    private final AtomicLong lastQueueDepth = new AtomicLong();
    /**
     * These fields are volatile so that getters called on other threads see the latest configure
     * call.
     */
    private volatile int sampleRateHz;
    private volatile int channelCount;

    void configure(int sampleRateHz, int channelCount) {
        // Values are clamped to at least 8000 Hz and one channel.
        this.sampleRateHz = Math.max(8_000, sampleRateHz);
        this.channelCount = Math.max(1, channelCount);
    }

    void submit(byte[] data, int sampleRateHz, int channelCount, long timestampNs) {
        if (data == null || data.length == 0) return;
        // Every submit reconfigures, so the reported format follows the most recent chunk.
        configure(sampleRateHz, channelCount);
        // The copy lets the caller reuse its array once submit returns.
        byte[] copy = Arrays.copyOf(data, data.length);
        long timestamp = timestampNs > 0 ? timestampNs : System.nanoTime();
        synchronized (lock) {
            while (queue.size() >= MAX_QUEUED_CHUNKS) {
                queue.removeFirst();
                droppedChunks.incrementAndGet();
            }
            queue.addLast(new AudioChunk(copy, timestamp));
            lastQueueDepth.set(queue.size());
        }
        submittedBuffers.incrementAndGet();
        submittedBytes.addAndGet(copy.length);
        // The silence check runs outside the lock. Any single nonzero byte counts the buffer as
        // non-silent.
        if (hasNonZeroSample(copy)) {
            submittedNonSilentBuffers.incrementAndGet();
        }
        lastSubmittedTimestampNs.set(timestamp);
    }

    long fillWebRtcBuffer(ByteBuffer destination, long timestampNs) {
        if (destination == null) {
            // With no destination nothing is read and no counter changes.
            return timestampNs > 0 ? timestampNs : System.nanoTime();
        }
        // The whole capacity is filled from position 0, whatever position and limit the buffer had
        // before.
        int requestedBytes = destination.capacity();
        ((Buffer) destination).position(0);
        ((Buffer) destination).limit(requestedBytes);
        // The new array starts zeroed, so any bytes the queue cannot supply are sent as silence.
        byte[] output = new byte[requestedBytes];
        int copied = 0;
        long sourceTimestamp = timestampNs > 0 ? timestampNs : System.nanoTime();

        synchronized (lock) {
            long now = timestampNs > 0 ? timestampNs : System.nanoTime();
            // Drop chunks older than 120 ms, keeping at least one.
            while (queue.size() > 1 && now - queue.peekFirst().timestampNs > 120_000_000L) {
                // With now 200 ms after the head chunk's timestamp, that chunk is dropped; at 100
                // ms it stays.
                queue.removeFirst();
                droppedChunks.incrementAndGet();
            }
            // A chunk can be consumed only partly. Asking for 1920 bytes with chunks of 1000 and
            // 1500 queued takes all of the first chunk and 920 bytes of the second, and the second
            // stays queued with offset 920.
            while (copied < requestedBytes && !queue.isEmpty()) {
                AudioChunk chunk = queue.peekFirst();
                int available = chunk.data.length - chunk.offset;
                int count = Math.min(available, requestedBytes - copied);
                System.arraycopy(chunk.data, chunk.offset, output, copied, count);
                // The returned timestamp ends up as that of the last chunk bytes came from.
                sourceTimestamp = chunk.timestampNs;
                chunk.offset += count;
                copied += count;
                if (chunk.offset >= chunk.data.length) {
                    queue.removeFirst();
                }
            }
            lastQueueDepth.set(queue.size());
        }

        // put advances the position, so it is reset to 0 afterwards for the reader.
        destination.put(output, 0, requestedBytes);
        ((Buffer) destination).position(0);

        long nowAfterFill = timestampNs > 0 ? timestampNs : System.nanoTime();
        injectedCallbacks.incrementAndGet();
        injectedBytes.addAndGet(requestedBytes);
        injectedSourceBytes.addAndGet(copied);
        if (copied < requestedBytes) {
            underflowBytes.addAndGet(requestedBytes - copied);
        }
        if (copied > 0) {
            lastInjectedTimestampNs.set(sourceTimestamp);
            // For example, 35,000,000 ns between the chunk timestamp and now records 35 ms. A
            // chunk timestamp in the future clamps to 0. The value changes only when some data was
            // copied.
            lastQueueDelayMs.set(Math.max(0L, (nowAfterFill - sourceTimestamp) / 1_000_000L));
        }
        // If nothing was copied, this is the caller's timestamp or the current time.
        return sourceTimestamp;
    }

    int sampleRateHz() {
        // Before configure is called the field is 0, which reads here as 8000.
        return Math.max(8_000, sampleRateHz);
    }

    int channelCount() {
        // Before configure is called the field is 0, which reads here as 1.
        return Math.max(1, channelCount);
    }

    long submittedBuffers() {
        return submittedBuffers.get();
    }

    long submittedBytes() {
        return submittedBytes.get();
    }

    long submittedNonSilentBuffers() {
        return submittedNonSilentBuffers.get();
    }

    long injectedCallbacks() {
        return injectedCallbacks.get();
    }

    long injectedBytes() {
        return injectedBytes.get();
    }

    long injectedSourceBytes() {
        return injectedSourceBytes.get();
    }

    long underflowBytes() {
        return underflowBytes.get();
    }

    long droppedChunks() {
        return droppedChunks.get();
    }

    long lastQueueDepth() {
        return lastQueueDepth.get();
    }

    long lastSubmittedTimestampNs() {
        return lastSubmittedTimestampNs.get();
    }

    long lastInjectedTimestampNs() {
        return lastInjectedTimestampNs.get();
    }

    long lastQueueDelayMs() {
        return lastQueueDelayMs.get();
    }

    private static boolean hasNonZeroSample(byte[] data) {
        for (byte value : data) {
            if (value != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * offset marks how much of data fillWebRtcBuffer has already consumed, and it is changed only
     * under the bridge lock.
     */
    private static final class AudioChunk {
        final byte[] data;
        final long timestampNs;
        int offset;

        AudioChunk(byte[] data, long timestampNs) {
            this.data = data;
            this.timestampNs = timestampNs;
        }
    }
}

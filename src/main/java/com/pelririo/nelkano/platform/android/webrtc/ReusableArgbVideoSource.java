/*
 * Converts caller-supplied ARGB int frames into I420 frames for a WebRTC VideoSource. submitFrame
 * runs under the lock: it throttles by frame time, picks the pending slot or a free one, and
 * copies and scales the pixels into that slot as ABGR ints. It also schedules drain on a single
 * daemon executor. drain claims pending slots one by one, and convertAndDeliver converts each into
 * I420. It then wraps the result in a JavaI420Buffer whose release callback frees the slot, and
 * hands it to the source's capturer observer. Slot states, pendingIndex, workerScheduled and the
 * drop window are changed only under lock, and no frame is accepted until start has run.
 */
package com.pelririo.nelkano.platform.android.webrtc;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.YuvHelper;

/**
 * Converts ARGB frames to WebRTC I420 buffers.
 *
 * Three reusable slots form a bounded pipeline: submit fills at most one pending slot, while a
 * single worker performs the CPU conversion. A frame handed to WebRTC keeps its slot until the
 * buffer is released; the slot is then returned to the pool. When no slot is free the frame is
 * dropped, and frames arriving before the next frame time are skipped. If drops become sustained,
 * the effective rate is reduced to 30 FPS.
 *
 * Every public method is thread-safe. close invalidates all pending work.
 */
public final class ReusableArgbVideoSource implements AutoCloseable {
  /**
   * A frame is dropped only when no slot is pending and none is free, for example with one
   * converting and two still held by WebRTC.
   */
  private static final int BUFFER_COUNT = 3;

  /**
   * Slots move FREE to PENDING in submitFrame, PENDING to CONVERTING in drain, and CONVERTING to
   * IN_FLIGHT before delivery. They return to FREE through releaseSlot, or through close for any
   * slot not in flight.
   */
  private enum State { FREE, PENDING, CONVERTING, IN_FLIGHT }

  private static final class BufferSlot {
    final ByteBuffer abgr;
    final IntBuffer argbInts;
    final ByteBuffer i420;
    long timestampNs;
    State state = State.FREE;

    BufferSlot(int width, int height) {
      abgr = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
      // argbInts views the same memory as abgr, so ints written by copyAndScale become the bytes
      // that ABGRToI420 reads.
      argbInts = abgr.asIntBuffer();
      // The buffer holds a full-size Y plane plus U and V planes of ceil(w/2)*ceil(h/2) bytes
      // each. For 641x481 that is 308321 + 2*321*241 = 463043 bytes.
      i420 = ByteBuffer.allocateDirect(width * height + (2 * ((width + 1) / 2) * ((height + 1) / 2)));
    }
  }

  private final Object lock = new Object();
  private final CapturerObserver observer;
  private final int width;
  private final int height;
  private final BufferSlot[] buffers = new BufferSlot[BUFFER_COUNT];
  /**
   * A single thread means conversions never overlap.
   */
  private final ExecutorService converter = Executors.newSingleThreadExecutor(command -> {
    Thread thread = new Thread(command, "nelkano-webrtc-yuv");
    thread.setDaemon(true);
    return thread;
  });
  private final AtomicLong submittedFrames = new AtomicLong();
  private final AtomicLong droppedFrames = new AtomicLong();
  private volatile int requestedFps;
  private volatile int effectiveFps;
  private volatile boolean running;
  private volatile long nextFrameAtNs;
  private volatile long lastSubmittedTimestampNs;
  private long dropWindowStartedNs;
  private int dropsInWindow;
  /**
   * Holds the slot with the newest unconverted frame, or -1. A newer submit overwrites this slot
   * instead of taking another.
   */
  private int pendingIndex = -1;
  /**
   * True while a drain task is queued or running, so at most one task is scheduled at a time.
   */
  private boolean workerScheduled;

  public ReusableArgbVideoSource(VideoSource source, int width, int height, int fps) {
    if (source == null || width <= 0 || height <= 0) throw new IllegalArgumentException("source/size");
    this.observer = source.getCapturerObserver();
    this.width = width;
    this.height = height;
    requestedFps = Math.max(1, fps);
    effectiveFps = requestedFps;
    source.adaptOutputFormat(width, height, requestedFps);
    for (int i = 0; i < buffers.length; i++) buffers[i] = new BufferSlot(width, height);
  }

  public void start() {
    synchronized (lock) {
      if (running) return;
      running = true;
      // Zero means there is no frame time yet, so the first frame after start is accepted whatever
      // its timestamp.
      nextFrameAtNs = 0;
      dropWindowStartedNs = System.nanoTime();
      dropsInWindow = 0;
    }
    observer.onCapturerStarted(true);
  }

  /** Queues a frame for conversion; returns false when the frame is skipped or dropped. */
  public boolean submitFrame(int[] argbPixels, int srcWidth, int srcHeight, long timestampNs) {
    // A null or undersized array is rejected without being counted as a drop.
    if (argbPixels == null || srcWidth <= 0 || srcHeight <= 0 || argbPixels.length < srcWidth * srcHeight) return false;
    if (timestampNs <= 0) timestampNs = System.nanoTime();
    synchronized (lock) {
      if (!running) return false;
      // A window closes after more than 2 s of frame time. If it held 8 or more drops and more
      // than 30 FPS was requested, the rate is capped at 30. If it held none, the requested rate
      // is restored; otherwise the rate is kept. For example, with 60 requested, 10 drops give 30
      // and a clean window then gives 60 again.
      if (timestampNs - dropWindowStartedNs > 2_000_000_000L) {
        effectiveFps = dropsInWindow >= 8 && requestedFps > 30 ? 30 : dropsInWindow == 0 ? requestedFps : effectiveFps;
        dropWindowStartedNs = timestampNs;
        dropsInWindow = 0;
      }
      // At 30 FPS the interval is 33,333,333 ns.
      long frameIntervalNs = 1_000_000_000L / Math.max(1, effectiveFps);
      // Frames that arrive early are skipped and, unlike drops, are not counted.
      if (nextFrameAtNs != 0 && timestampNs < nextFrameAtNs) return false;
      int index = pendingIndex;
      // Reusing the pending slot replaces a frame the worker has not yet claimed, so only the
      // newest one waits.
      if (index < 0) index = findFreeLocked();
      if (index < 0) { noteDropLocked(timestampNs); return false; }
      BufferSlot slot = buffers[index];
      copyAndScale(argbPixels, srcWidth, srcHeight, slot.argbInts, width, height);
      slot.timestampNs = timestampNs;
      slot.state = State.PENDING;
      pendingIndex = index;
      // The schedule advances by one interval, unless the frame is more than an interval late, in
      // which case it restarts from this frame. At 30 FPS with the next frame due at 100 ms, a
      // frame at 110 ms gives 133.3 ms, while a frame at 200 ms gives 233.3 ms.
      nextFrameAtNs = nextFrameAtNs == 0 || timestampNs - nextFrameAtNs > frameIntervalNs
          ? timestampNs + frameIntervalNs : nextFrameAtNs + frameIntervalNs;
      lastSubmittedTimestampNs = timestampNs;
      if (!workerScheduled) { workerScheduled = true; converter.execute(this::drain); }
      return true;
    }
  }

  public long submittedFrames() { return submittedFrames.get(); }
  public long droppedFrames() { return droppedFrames.get(); }
  public long lastSubmittedTimestampNs() { return lastSubmittedTimestampNs; }
  public int effectiveFps() { return effectiveFps; }

  /**
   * Loops until nothing is pending, so frames submitted during a conversion are taken by the same
   * task. workerScheduled is cleared in the same locked step that finds nothing pending, so a
   * later submit schedules a new task.
   */
  private void drain() {
    while (true) {
      int index;
      synchronized (lock) {
        index = pendingIndex;
        pendingIndex = -1;
        if (index < 0 || !running) { workerScheduled = false; return; }
        // CONVERTING keeps submitFrame from writing into the slot while the conversion reads it.
        buffers[index].state = State.CONVERTING;
      }
      convertAndDeliver(index);
    }
  }

  private void convertAndDeliver(int index) {
    BufferSlot slot = buffers[index];
    int ySize = width * height;
    int chromaWidth = (width + 1) / 2;
    int chromaSize = chromaWidth * ((height + 1) / 2);
    // Y, U and V are views at offsets 0, ySize and ySize + chromaSize, matching the BufferSlot
    // layout.
    ByteBuffer y = slice(slot.i420, 0, ySize);
    ByteBuffer u = slice(slot.i420, ySize, chromaSize);
    ByteBuffer v = slice(slot.i420, ySize + chromaSize, chromaSize);
    try {
      ((Buffer) slot.abgr).position(0);
      YuvHelper.ABGRToI420(slot.abgr, width * 4, y, width, u, chromaWidth, v, chromaWidth, width, height);
      synchronized (lock) {
        // If close ran during the conversion, the frame is discarded and the slot freed instead of
        // delivered.
        if (!running) { slot.state = State.FREE; return; }
        slot.state = State.IN_FLIGHT;
      }
      // The callback frees the slot only when the buffer's last reference is released, which may
      // be after onFrameCaptured returns.
      JavaI420Buffer buffer = JavaI420Buffer.wrap(width, height, y, width, u, chromaWidth, v, chromaWidth,
          () -> releaseSlot(index));
      VideoFrame frame = new VideoFrame(buffer, 0, slot.timestampNs);
      // frame.release drops only this method's reference. The counter grows only when
      // onFrameCaptured returns normally.
      try { observer.onFrameCaptured(frame); submittedFrames.incrementAndGet(); } finally { frame.release(); }
    } catch (RuntimeException e) {
      releaseSlot(index);
    }
  }

  private void releaseSlot(int index) { synchronized (lock) { buffers[index].state = State.FREE; } }

  private int findFreeLocked() {
    for (int i = 0; i < buffers.length; i++) if (buffers[i].state == State.FREE) return i;
    return -1;
  }

  private void noteDropLocked(long now) {
    droppedFrames.incrementAndGet();
    dropsInWindow++;
  }

  /**
   * Nearest-neighbour scaling with integer math: destination (x, y) reads source column
   * x*srcWidth/dstWidth and row y*srcHeight/dstHeight, so scaling width 4 to 2 reads columns 0 and
   * 2.
   */
  private static void copyAndScale(int[] argb, int srcWidth, int srcHeight, IntBuffer target,
                                   int dstWidth, int dstHeight) {
    ((Buffer) target).position(0);
    if (srcWidth == dstWidth && srcHeight == dstHeight) {
      for (int i = 0, n = dstWidth * dstHeight; i < n; i++) target.put(argbToAbgr(argb[i]));
      ((Buffer) target).position(0);
      return;
    }
    for (int y = 0; y < dstHeight; y++) {
      int srcRow = (y * srcHeight / dstHeight) * srcWidth;
      for (int x = 0; x < dstWidth; x++) target.put(argbToAbgr(argb[srcRow + x * srcWidth / dstWidth]));
    }
    ((Buffer) target).position(0);
  }

  private static ByteBuffer slice(ByteBuffer source, int start, int size) {
    // The duplicate has its own position and limit, so the slot's i420 buffer keeps its own.
    ByteBuffer duplicate = source.duplicate();
    ((Buffer) duplicate).position(start); ((Buffer) duplicate).limit(start + size);
    return duplicate.slice();
  }

  @Override public void close() {
    boolean stopNotification;
    synchronized (lock) {
      stopNotification = running;
      running = false;
      pendingIndex = -1;
      // In-flight slots are left for their release callbacks to free, and the pending frame is
      // discarded.
      for (BufferSlot slot : buffers) if (slot.state != State.IN_FLIGHT) slot.state = State.FREE;
    }
    if (stopNotification) observer.onCapturerStopped();
    converter.shutdownNow();
  }

  static int argbToAbgr(int argb) {
    // Swaps the red and blue bytes and keeps alpha and green, so 0x80112233 becomes 0x80332211.
    return (argb & 0xff00ff00) | ((argb & 0x00ff0000) >>> 16) | ((argb & 0x000000ff) << 16);
  }
}

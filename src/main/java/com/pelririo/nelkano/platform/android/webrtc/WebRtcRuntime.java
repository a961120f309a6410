/*
 * Builds one PeerConnectionFactory per instance, using a new EGL context that the default video
 * encoder and decoder factories share and that callers can reach through eglContext. The
 * process-wide PeerConnectionFactory.initialize runs once, behind a static lock, for whichever
 * caller arrives first. close disposes the factory before releasing the EGL context it was built
 * on.
 */
package com.pelririo.nelkano.platform.android.webrtc;

import android.content.Context;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.AudioDeviceModule;

/** Owns a WebRTC PeerConnectionFactory and its EGL context. */
public final class WebRtcRuntime implements AutoCloseable {
  /**
   * Guarded by INITIALIZATION_LOCK. Once this is true, the contexts passed to later initialize
   * calls are not used.
   */
  private static boolean initialized;
  private static final Object INITIALIZATION_LOCK = new Object();

  private final PeerConnectionFactory factory;
  private final EglBase eglBase;

  public WebRtcRuntime(Context context) { this(context, null); }

  public WebRtcRuntime(Context context, AudioDeviceModule audioDeviceModule) {
    initialize(context);
    eglBase = EglBase.create();
    PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder()
        .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
        .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()));
    // A null module leaves the builder's default audio device in place.
    if (audioDeviceModule != null) builder.setAudioDeviceModule(audioDeviceModule);
    factory = builder.createPeerConnectionFactory();
  }

  public static void initialize(Context context) {
    synchronized (INITIALIZATION_LOCK) {
      if (!initialized) {
        // Only the application context of the given context is passed on.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
            .builder(context.getApplicationContext()).createInitializationOptions());
        initialized = true;
      }
    }
  }

  public PeerConnectionFactory factory() { return factory; }
  public org.webrtc.EglBase.Context eglContext() { return eglBase.getEglBaseContext(); }

  @Override public void close() { factory.dispose(); eglBase.release(); }
}

/*
 * Runs one outbound WebRTC session that streams app-supplied video frames and 16-bit PCM audio to
 * one remote receiver, trading offer, answer and ICE candidates through a
 * StreamingSignalingClient. start builds the peer connection, obtains a session descriptor from
 * signaling, then creates an offer whose SDP is rewritten to prefer H264 then VP8 and sends it.
 * The answer and remote candidates come back through SignalingListener, and candidates are queued
 * until the answer is applied. Peer events are moved onto a single-thread scheduled executor that
 * also runs a connect timeout, which switches the reported state to an HTTP fallback. stop or any
 * start failure calls release, which detaches every WebRTC object under the instance lock,
 * disposes them outside it and shuts the executor down.
 */
package com.pelririo.nelkano.platform.android.streaming;

import android.content.Context;
import android.util.Log;

import com.pelririo.nelkano.platform.android.webrtc.PeerObserverAdapter;
import com.pelririo.nelkano.platform.android.webrtc.SdpCodecPreferences;
import com.pelririo.nelkano.platform.android.webrtc.WebRtcRuntime;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Fields marked volatile are read without the lock by WebRTC callback threads, the audio callback
 * and the executor thread. State, descriptor and WebRTC objects are otherwise changed under this
 * object's monitor.
 */
public final class WebRtcStreamingSession {

    private static final String TAG = "NelkanoWebRtc";
    /** Tiempo máximo de conexión ICE antes de pasar al respaldo HTTP. */
    private static final long ICE_CONNECT_TIMEOUT_MS = 12_000L;

    /**
     * Holds the application context, taken in the constructor, so the session does not keep a
     * shorter-lived context alive.
     */
    private final Context context;
    private final StreamingConfig config;
    private final StreamingIceConfig iceConfig;
    private final StreamingEventListener listener;
    /**
     * Created once per instance and reconfigured with the config's rate and channel count on each
     * initializePeerConnection. It receives PCM from submitAudioPcm16 and fills WebRTC buffers
     * from fillGameAudio.
     */
    private final StreamingAudioBridge audioBridge = new StreamingAudioBridge();
    /**
     * Shared by every session; daemon threads, so a pending timeout does not keep the process
     * alive.
     */
    private static final ThreadFactory ICE_TIMEOUT_THREADS = runnable -> {
        Thread thread = new Thread(runnable, "nelkano-stream-ice-timeout");
        thread.setDaemon(true);
        return thread;
    };
    /**
     * Volatile because start swaps in a fresh executor after release has shut the old one, while
     * dispatchPeerState and release read it without the lock.
     */
    private volatile ScheduledExecutorService iceTimeoutExecutor = Executors.newSingleThreadScheduledExecutor(ICE_TIMEOUT_THREADS);

    private WebRtcRuntime webRtcRuntime;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private JavaAudioDeviceModule audioDeviceModule;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private StreamingVideoSource streamingVideoSource;
    private StreamingSignalingClient signalingClient;
    private StreamingSessionDescriptor descriptor;
    /**
     * At most one pending timeout task; read and replaced only under the monitor, and cleared by
     * the task itself when it runs.
     */
    private Future<?> iceTimeoutFuture;
    /**
     * Target start time of the next audio buffer on the System.nanoTime clock; zero or a value one
     * full buffer behind makes fillGameAudio resync to now.
     */
    private long nextAudioBufferNs;
    /**
     * Wall-clock millis of the last audio stats log line; starting at zero, the first submit
     * always logs.
     */
    private long lastAudioStatsLogMs;

    /**
     * Set by stop and release from any thread and polled between the blocking steps of start and
     * inside the audio pacing loop.
     */
    private volatile boolean stopRequested;
    private StreamingSessionState state = StreamingSessionState.IDLE;
    /**
     * Text reported in stats: a PeerConnectionState name, "unknown", "fallback-http" after a
     * timeout or disconnect, or "idle" after release.
     */
    private String connectionState = "idle";
    /**
     * Remote candidates may arrive before the answer; they go to pendingRemoteCandidates until
     * this flag is set under the lock, then are flushed in arrival order.
     */
    private boolean remoteAnswerApplied;
    private final List<SignalIceCandidate> pendingRemoteCandidates = new ArrayList<>();
    /**
     * Starts true so callbacks before the first start are ignored; start clears it and release
     * sets it again first thing.
     */
    private volatile boolean closed = true;

    public WebRtcStreamingSession(
            final Context context,
            final StreamingConfig config,
            final StreamingIceConfig iceConfig,
            final StreamingEventListener listener) {
        this.context = context.getApplicationContext();
        this.config = config;
        // A null ICE config falls back to the build-config defaults, so iceConfig is never null
        // afterwards.
        this.iceConfig = iceConfig == null ? StreamingIceConfig.fromBuildConfig() : iceConfig;
        this.listener = listener;
    }

    /**
     * Ignored while stop is pending (until release has shut the timeout executor) or the session
     * is already in an active state; a later start runs on a new executor. Each blocking step is
     * followed by a stop check, because stop may be called from another thread meanwhile.
     */
    public void start(final StreamingSignalingClient signalingClient) {
        synchronized (this) {
            if ((this.stopRequested && !this.iceTimeoutExecutor.isShutdown())
                    || this.state == StreamingSessionState.PREPARING
                    || this.state == StreamingSessionState.WAITING_RECEIVER
                    || this.state == StreamingSessionState.CONNECTING
                    || this.state == StreamingSessionState.CONNECTED) {
                return;
            }
            // Flags are reset before the lock is released, so callbacks of the new session pass
            // isClosed.
            this.signalingClient = signalingClient;
            this.stopRequested = false;
            this.closed = false;
            // release ends with shutdownNow; a shut-down executor cannot take new tasks, so a
            // restarted session needs a new one.
            if (this.iceTimeoutExecutor.isShutdown()) {
                this.iceTimeoutExecutor = Executors.newSingleThreadScheduledExecutor(ICE_TIMEOUT_THREADS);
            }
        }
        // Moving to PREPARING makes isActive true and makes the guard above reject a second start.
        updateState(StreamingSessionState.PREPARING, "Preparando emision");
        try {
            Log.d(TAG, "start: initialize peer connection");
            initializePeerConnection();
            Log.d(TAG, "start: peer connection initialized");
            // If stop ran during peer setup, its release may have run before
            // initializePeerConnection built anything; releasing again disposes whatever was built
            // afterwards.
            if (this.stopRequested) {
                release();
                return;
            }
            Log.d(TAG, "start: create signaling session");
            // Blocking signaling call made outside the lock so stop can run meanwhile; the
            // SignalingListener passed here receives the answer, candidates and close events for
            // this session.
            final StreamingSessionDescriptor descriptor = signalingClient.createSession(this.config, new SignalingListener());
            synchronized (this) {
                this.descriptor = descriptor;
                Log.d(TAG, "start: descriptor=" + descriptor.sessionId);
                // Frames start flowing only after the descriptor exists; the video source is null
                // here if a concurrent release already cleared it.
                if (this.streamingVideoSource != null) {
                    this.streamingVideoSource.start();
                }
            }
            if (this.stopRequested) {
                // If stop ran during createSession it saw no descriptor and skipped closeSession,
                // so the server session is closed here before releasing again.
                signalingClient.closeSession(descriptor.sessionId, "cancelled_before_offer");
                release();
                return;
            }
            Log.d(TAG, "start: create offer");
            createOffer();
        } catch (final Exception exception) {
            Log.e(TAG, "start failed", exception);
            final String message = exception.getMessage() == null
                    ? "No se pudo iniciar streaming"
                    : exception.getMessage();
            stop(message);
            updateState(StreamingSessionState.ERROR, message);
        }
    }

    /**
     * Client and descriptor are captured before release nulls them, so the server session can
     * still be closed afterwards. Listeners see FINISHED, then closeSession runs outside the lock.
     * A null reason gives "Emision finalizada" locally and "closed" to signaling.
     */
    public void stop(final String reason) {
        final StreamingSignalingClient signalingClient;
        final StreamingSessionDescriptor descriptor;
        synchronized (this) {
            this.stopRequested = true;
            signalingClient = this.signalingClient;
            descriptor = this.descriptor;
        }
        release();
        updateState(StreamingSessionState.FINISHED, reason == null ? "Emision finalizada" : reason);
        if (signalingClient != null && descriptor != null) {
            signalingClient.closeSession(descriptor.sessionId, reason == null ? "closed" : reason);
        }
    }

    private boolean isClosed() {
        // Either flag counts: closed is set first in release, stopRequested in stop, so callbacks
        // bail out as soon as either has begun.
        return this.closed || this.stopRequested;
    }

    public synchronized boolean isActive() {
        return this.state == StreamingSessionState.PREPARING
                || this.state == StreamingSessionState.WAITING_RECEIVER
                || this.state == StreamingSessionState.CONNECTING
                || this.state == StreamingSessionState.CONNECTED;
    }

    public synchronized StreamingSessionState state() {
        return this.state;
    }

    public synchronized StreamingSessionDescriptor descriptor() {
        return this.descriptor;
    }

    /**
     * Snapshot taken under the monitor; video counters read zero whenever no session video source
     * exists, while audio counters come from the bridge, which outlives sessions.
     */
    public synchronized StreamingStats stats() {
        return new StreamingStats(
                this.config.width,
                this.config.height,
                this.config.fps,
                this.config.videoBitrateKbps,
                this.config.audioSampleRateHz,
                this.config.audioChannelCount,
                this.streamingVideoSource == null ? 0L : this.streamingVideoSource.submittedFrames(),
                this.streamingVideoSource == null ? 0L : this.streamingVideoSource.droppedFrames(),
                this.audioBridge.submittedBuffers(),
                this.audioBridge.submittedBytes(),
                this.streamingVideoSource == null ? 0L : this.streamingVideoSource.lastSubmittedTimestampNs(),
                this.audioBridge.lastInjectedTimestampNs(),
                this.audioBridge.lastQueueDelayMs(),
                this.connectionState
        );
    }

    public synchronized void submitVideoFrame(
            final int[] pixels,
            final int width,
            final int height,
            final long timestampNs) {
        // Frames are dropped silently before start completes peer setup and after release.
        if (this.streamingVideoSource != null) {
            this.streamingVideoSource.submitFrame(pixels, width, height, timestampNs);
        }
    }

    public synchronized void submitAudioPcm16(
            final byte[] pcm,
            final int sampleRateHz,
            final int channelCount,
            final long timestampNs) {
        // Audio reaches the bridge whatever the session state; only fillGameAudio, running while a
        // peer connection exists, drains it to WebRTC.
        this.audioBridge.submit(pcm, sampleRateHz, channelCount, timestampNs);
        logAudioStatsIfNeeded();
    }

    /**
     * Runs under the monitor for the whole build, so stop's lock acquisition waits until every
     * object exists and release can dispose all of them. Order matters: the audio device module
     * must exist before the runtime that wraps it, and the tracks before the senders
     * configureSenders adjusts.
     */
    private synchronized void initializePeerConnection() {
        if (this.stopRequested) {
            return;
        }
        Log.d(TAG, "initializePeerConnection");
        this.audioBridge.configure(this.config.audioSampleRateHz, this.config.audioChannelCount);
        // Stereo input and output are chosen when the config has more than one channel, for
        // example 2 channels gives stereo both ways. Each buffer WebRTC hands to the callback goes
        // to fillGameAudio, which paces it and lets the bridge fill it.
        this.audioDeviceModule = JavaAudioDeviceModule.builder(this.context)
                .setInputSampleRate(this.config.audioSampleRateHz)
                .setOutputSampleRate(this.config.audioSampleRateHz)
                .setUseStereoInput(this.config.audioChannelCount > 1)
                .setUseStereoOutput(this.config.audioChannelCount > 1)
                .setUseHardwareAcousticEchoCanceler(false)
                .setUseHardwareNoiseSuppressor(false)
                .setAudioBufferCallback((audioBuffer, audioFormat, channelCount, sampleRate, sampleCount, captureTimestampNs) ->
                        fillGameAudio(audioBuffer, channelCount, sampleRate))
                .createAudioDeviceModule();
        this.audioDeviceModule.setAudioRecordEnabled(false);
        this.webRtcRuntime = new WebRtcRuntime(this.context, this.audioDeviceModule);
        this.factory = this.webRtcRuntime.factory();
        this.videoSource = this.factory.createVideoSource(false);
        this.videoTrack = this.factory.createVideoTrack("nelkano-video", this.videoSource);
        this.audioSource = this.factory.createAudioSource(new MediaConstraints());
        this.audioTrack = this.factory.createAudioTrack("nelkano-audio", this.audioSource);
        this.streamingVideoSource = new StreamingVideoSource(this.videoSource, this.config);
        final List<PeerConnection.IceServer> iceServers = buildIceServers();
        Log.d(TAG, "ice-config " + this.iceConfig.summary());
        final PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // RELAY limits ICE to relay candidates from the configured servers, so no direct host path
        // is tried.
        if (this.iceConfig.forceRelay()) {
            configuration.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
        }
        this.peerConnection = this.factory.createPeerConnection(configuration, new PeerObserver());
        // A null peer connection becomes an exception that start catches, leading to stop and an
        // ERROR state.
        if (this.peerConnection == null) {
            throw new IllegalStateException("No se pudo crear PeerConnection");
        }
        // Both tracks use the same stream id, so the receiver sees audio and video as one media
        // stream.
        this.peerConnection.addTrack(this.videoTrack, Collections.singletonList("nelkano-stream"));
        this.peerConnection.addTrack(this.audioTrack, Collections.singletonList("nelkano-stream"));
        // Senders exist only after addTrack, so bitrate and frame-rate caps are applied here
        // rather than earlier.
        configureSenders();
        Log.d(
                TAG,
                "audio-track added sampleRate="
                        + this.config.audioSampleRateHz
                        + " channels="
                        + this.config.audioChannelCount
                        + " module=JavaAudioDeviceModule audioRecordEnabled=false"
        );
        Log.d(TAG, "initializePeerConnection done");
    }

    private List<PeerConnection.IceServer> buildIceServers() {
        return this.iceConfig.iceServers();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Only the first encoding of each video sender is capped. For example, videoBitrateKbps 2500
     * and fps 30 give maxBitrateBps 2 500 000 and maxFramerate 30; senders without parameters or
     * encodings are skipped.
     */
    private void configureSenders() {
        if (this.peerConnection == null) {
            return;
        }
        final List<RtpSender> senders = this.peerConnection.getSenders();
        for (RtpSender sender : senders) {
            if (sender == null || sender.track() == null) {
                continue;
            }
            final MediaStreamTrack track = sender.track();
            if (!"video".equals(track.kind())) {
                continue;
            }
            final RtpParameters parameters = sender.getParameters();
            if (parameters == null || parameters.encodings == null || parameters.encodings.isEmpty()) {
                continue;
            }
            final RtpParameters.Encoding encoding = parameters.encodings.get(0);
            encoding.maxBitrateBps = this.config.videoBitrateKbps * 1000;
            encoding.maxFramerate = this.config.fps;
            sender.setParameters(parameters);
        }
    }

    /**
     * Send-only offer: both receive options are false. Each observer callback runs on a WebRTC
     * thread and checks isClosed first, because release may have run while the call was pending.
     */
    private void createOffer() {
        if (this.peerConnection == null) {
            throw new IllegalStateException("PeerConnection no inicializado");
        }
        Log.d(TAG, "createOffer");
        final MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        this.peerConnection.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription sessionDescription) {
                if (isClosed()) {
                    return;
                }
                Log.d(TAG, "offer created type=" + (sessionDescription == null ? "null" : sessionDescription.type));
                if (sessionDescription == null
                        || sessionDescription.type == null
                        || WebRtcStreamingSession.isBlank(sessionDescription.description)) {
                    updateState(StreamingSessionState.ERROR, "Offer WebRTC local invalida");
                    return;
                }
                // The codec reorder produces the SDP used both for the local description and the
                // signaled offer, so the receiver sees exactly what was set locally.
                final String preferredSdp = SdpCodecPreferences.preferVideoCodec(
                        sessionDescription.description,
                        "H264",
                        "VP8"
                );
                if (isBlank(preferredSdp)) {
                    updateState(StreamingSessionState.ERROR, "SDP local vacio al crear la offer");
                    return;
                }
                final SessionDescription preferredDescription = new SessionDescription(
                        sessionDescription.type,
                        preferredSdp
                );
                peerConnection.setLocalDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        if (isClosed()) {
                            return;
                        }
                        Log.d(TAG, "local description set; sending offer");
                        try {
                            // Fields read here without the lock; release nulls them, and then
                            // nothing is sent.
                            if (signalingClient == null || descriptor == null) {
                                return;
                            }
                            signalingClient.sendOffer(
                                    descriptor.sessionId,
                                    new SignalSessionDescription("offer", preferredSdp)
                            );
                            // The offer is out, so the session waits for the receiver's answer.
                            updateState(StreamingSessionState.WAITING_RECEIVER, "Esperando receptor");
                        } catch (final Exception exception) {
                            updateState(StreamingSessionState.ERROR, exception.getMessage());
                        }
                    }

                    @Override
                    public void onSetFailure(final String error) {
                        if (isClosed()) {
                            return;
                        }
                        Log.e(TAG, "setLocalDescription failed " + error);
                        updateState(StreamingSessionState.ERROR, error);
                    }
                }, preferredDescription);
            }

            @Override
            public void onCreateFailure(final String error) {
                if (isClosed()) {
                    return;
                }
                Log.e(TAG, "createOffer failed " + error);
                updateState(StreamingSessionState.ERROR, error);
            }
        }, constraints);
    }

    /**
     * The peer connection is snapshotted under the lock but setRemoteDescription is called outside
     * it. The incoming type is only checked for non-blank and logged; the description is always
     * built as ANSWER.
     */
    private void applyRemoteAnswer(final SignalSessionDescription remoteDescription) {
        final PeerConnection peerConnection;
        synchronized (this) {
            peerConnection = this.peerConnection;
        }
        if (isClosed() || peerConnection == null) {
            return;
        }
        if (remoteDescription == null || isBlank(remoteDescription.type) || isBlank(remoteDescription.sdp)) {
            updateState(StreamingSessionState.ERROR, "Answer WebRTC remota invalida");
            return;
        }
        Log.d(TAG, "applyRemoteAnswer type=" + remoteDescription.type + " len=" + remoteDescription.sdp.length());
        Log.d(TAG, "answer received");
        // CONNECTING is reported before the answer is applied; onSetSuccess reports it again once
        // it takes effect.
        updateState(
                StreamingSessionState.CONNECTING,
                "Answer remota recibida: type=" + remoteDescription.type
                        + " sdpLen=" + remoteDescription.sdp.length()
        );
        final SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, remoteDescription.sdp);
        peerConnection.setRemoteDescription(new SimpleSdpObserver() {
            @Override
            public void onSetSuccess() {
                if (isClosed()) {
                    return;
                }
                Log.d(TAG, "remote description set");
                // Setting the flag and flushing under one lock pairs with the synchronized
                // applyRemoteCandidate: a candidate either gets queued before this flush or is
                // added directly afterwards, never stranded in the queue.
                synchronized (WebRtcStreamingSession.this) {
                    remoteAnswerApplied = true;
                    flushPendingRemoteCandidatesLocked();
                }
                // The connect timeout starts only once both descriptions are in place.
                scheduleIceConnectTimeout();
                updateState(StreamingSessionState.CONNECTING, "Answer remoto aplicado");
            }

            @Override
            public void onSetFailure(final String error) {
                if (isClosed()) {
                    return;
                }
                Log.e(TAG, "setRemoteDescription failed " + error);
                updateState(
                        StreamingSessionState.ERROR,
                        "Fallo aplicando answer remota: " + error
                                + " | type=" + remoteDescription.type
                                + " sdpLen=" + remoteDescription.sdp.length()
                );
            }
        }, answer);
    }

    /**
     * Synchronized so the remoteAnswerApplied check and the queue append cannot interleave with
     * the flush after the answer.
     */
    private synchronized void applyRemoteCandidate(final SignalIceCandidate candidate) {
        if (isClosed() || this.peerConnection == null || candidate == null) {
            return;
        }
        if (!this.remoteAnswerApplied) {
            Log.d(TAG, "remote ICE queued mid=" + candidate.sdpMid + " index=" + candidate.sdpMLineIndex);
            this.pendingRemoteCandidates.add(candidate);
            return;
        }
        addRemoteCandidateLocked(candidate);
    }

    /**
     * Caller holds the monitor. The queue is copied and cleared before adding, so the loop works
     * on a fixed list.
     */
    private void flushPendingRemoteCandidatesLocked() {
        if (isClosed() || this.peerConnection == null || !this.remoteAnswerApplied || this.pendingRemoteCandidates.isEmpty()) {
            return;
        }
        final List<SignalIceCandidate> queued = new ArrayList<>(this.pendingRemoteCandidates);
        this.pendingRemoteCandidates.clear();
        for (SignalIceCandidate candidate : queued) {
            addRemoteCandidateLocked(candidate);
        }
    }

    /**
     * Caller holds the monitor. Candidates with a null or empty candidate string are dropped
     * without error.
     */
    private void addRemoteCandidateLocked(final SignalIceCandidate candidate) {
        if (isClosed() || this.peerConnection == null || candidate == null) {
            return;
        }
        if (candidate.candidate == null || candidate.candidate.isEmpty()) {
            return;
        }
        Log.d(TAG, "remote ICE add mid=" + candidate.sdpMid + " index=" + candidate.sdpMLineIndex);
        this.peerConnection.addIceCandidate(new IceCandidate(
                candidate.sdpMid,
                candidate.sdpMLineIndex,
                candidate.candidate
        ));
    }

    /**
     * Each call cancels any pending task and starts a fresh 12 s window. For example, the answer
     * applied at 0 s and ICE CHECKING at 0.2 s make it fire at about 12.2 s unless CONNECTED
     * cancels it first. When it fires it acts only in CONNECTING or WAITING_RECEIVER, marks
     * fallback-http and reports WAITING_RECEIVER; the session is not stopped.
     */
    private synchronized void scheduleIceConnectTimeout() {
        if (isClosed() || this.iceTimeoutExecutor.isShutdown()) {
            return;
        }
        cancelIceConnectTimeoutLocked();
        try {
            this.iceTimeoutFuture = this.iceTimeoutExecutor.schedule(() -> {
                synchronized (WebRtcStreamingSession.this) {
                    iceTimeoutFuture = null;
                    // Rechecked under the lock because cancel does not stop a task that has
                    // already started.
                    if (isClosed() || state == StreamingSessionState.CONNECTED) {
                        return;
                    }
                    if (state != StreamingSessionState.CONNECTING
                            && state != StreamingSessionState.WAITING_RECEIVER) {
                        return;
                    }
                    connectionState = "fallback-http";
                    Log.d(TAG, "ICE connect timeout after " + ICE_CONNECT_TIMEOUT_MS + "ms");
                    updateState(
                            StreamingSessionState.WAITING_RECEIVER,
                            "WebRTC no conectó; respaldo HTTP activo"
                    );
                }
            }, ICE_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            // Si no se puede programar, se sigue sin timeout.
        }
    }

    private void cancelIceConnectTimeoutLocked() {
        if (this.iceTimeoutFuture != null) {
            // Passing false does not interrupt a running task; that task rechecks the state
            // itself.
            this.iceTimeoutFuture.cancel(false);
            this.iceTimeoutFuture = null;
        }
    }

    /**
     * Moves peer events off WebRTC's callback thread onto the single executor thread, so they run
     * one at a time in arrival order. isClosed is checked again when the task runs, since release
     * may have happened in between.
     */
    private void dispatchPeerState(final Runnable action) {
        try {
            this.iceTimeoutExecutor.execute(() -> {
                if (isClosed()) {
                    return;
                }
                action.run();
            });
        } catch (RejectedExecutionException ignored) {
            // Shutdown durante release.
        }
    }

    /**
     * The listener runs on the caller's thread with the monitor held, and stats() re-enters the
     * same monitor. Any state can follow any other; no transition is rejected.
     */
    private synchronized void updateState(final StreamingSessionState nextState, final String message) {
        Log.d(TAG, "state=" + nextState + " message=" + message);
        this.state = nextState;
        if (this.listener != null) {
            this.listener.onStreamingStateChanged(nextState, this.descriptor, stats(), message);
        }
    }

    private void logAudioStatsIfNeeded() {
        final long now = System.currentTimeMillis();
        // Throttles the log to one line per 2 seconds of wall-clock time.
        if (now - this.lastAudioStatsLogMs < 2_000L) {
            return;
        }
        this.lastAudioStatsLogMs = now;
        Log.d(
                TAG,
                "audio-stats submittedBuffers=" + this.audioBridge.submittedBuffers()
                        + " nonSilentBuffers=" + this.audioBridge.submittedNonSilentBuffers()
                        + " submittedBytes=" + this.audioBridge.submittedBytes()
                        + " injectedCallbacks=" + this.audioBridge.injectedCallbacks()
                        + " injectedSourceBytes=" + this.audioBridge.injectedSourceBytes()
                        + " injectedBytes=" + this.audioBridge.injectedBytes()
                        + " underflowBytes=" + this.audioBridge.underflowBytes()
                        + " droppedChunks=" + this.audioBridge.droppedChunks()
                        + " queueDepth=" + this.audioBridge.lastQueueDepth()
                        + " queueDelayMs=" + this.audioBridge.lastQueueDelayMs()
                        + " state=" + this.connectionState
        );
    }

    /**
     * Paces WebRTC's audio callback against System.nanoTime. Bytes per second is channels × 2 ×
     * sampleRate for 16-bit PCM; for example, a 960-byte buffer, mono, 48 000 Hz gives 960e9 / 96
     * 000 = 10 ms. The callback blocks until the planned start, then the bridge fills the buffer
     * and the actual wake time is returned as its timestamp.
     */
    private long fillGameAudio(final ByteBuffer audioBuffer, final int channelCount, final int sampleRate) {
        final long bufferDurationNs = (audioBuffer.capacity() * 1_000_000_000L) / (channelCount * 2L * sampleRate);
        final long now = System.nanoTime();
        long nextBufferNs = this.nextAudioBufferNs;
        long timestampNs = now;
        // Resync: on the first call, or when the callback is at least one buffer late (for example
        // 15 ms late with 10 ms buffers), the schedule restarts from now instead of racing to
        // catch up.
        if (nextBufferNs == 0L || now - nextBufferNs >= bufferDurationNs) {
            nextBufferNs = now;
        }
        // Espera hasta el instante previsto para mantener el ritmo de los buffers.
        while (nextBufferNs - timestampNs > 0L && !this.stopRequested && !Thread.currentThread().isInterrupted()) {
            LockSupport.parkNanos(nextBufferNs - timestampNs);
            timestampNs = System.nanoTime();
        }
        // The next slot advances from the planned time, not the wake time, so small oversleeps do
        // not build up drift.
        this.nextAudioBufferNs = nextBufferNs + bufferDurationNs;
        this.audioBridge.fillWebRtcBuffer(audioBuffer, timestampNs);
        return timestampNs;
    }

    /**
     * May run more than once: the second time every field is already null and only the executor is
     * shut again. closed is set before taking the lock so callbacks stop at once; objects are
     * detached under the lock and disposed outside it. State is set to IDLE directly, without
     * telling the listener.
     */
    private void release() {
        Log.d(TAG, "release");
        this.closed = true;
        final StreamingVideoSource localVideoSource;
        final PeerConnection localPeerConnection;
        final VideoTrack localVideoTrack;
        final AudioTrack localAudioTrack;
        final VideoSource localVideoSource2;
        final AudioSource localAudioSource;
        final WebRtcRuntime localWebRtcRuntime;
        final JavaAudioDeviceModule localAudioDeviceModule;
        synchronized (this) {
            cancelIceConnectTimeoutLocked();
            this.stopRequested = true;
            localVideoSource = this.streamingVideoSource;
            localPeerConnection = this.peerConnection;
            localVideoTrack = this.videoTrack;
            localAudioTrack = this.audioTrack;
            localVideoSource2 = this.videoSource;
            localAudioSource = this.audioSource;
            localWebRtcRuntime = this.webRtcRuntime;
            localAudioDeviceModule = this.audioDeviceModule;
            this.streamingVideoSource = null;
            this.peerConnection = null;
            this.videoTrack = null;
            this.audioTrack = null;
            this.videoSource = null;
            this.audioSource = null;
            this.factory = null;
            this.webRtcRuntime = null;
            this.audioDeviceModule = null;
            this.signalingClient = null;
            this.descriptor = null;
            this.connectionState = "idle";
            this.remoteAnswerApplied = false;
            this.pendingRemoteCandidates.clear();
            this.state = StreamingSessionState.IDLE;
        }

        // Frame submission stops first, then the peer connection is disposed before the tracks and
        // sources it used, and the runtime before the audio device module it wraps.
        if (localVideoSource != null) {
            localVideoSource.stop();
        }
        if (localPeerConnection != null) {
            localPeerConnection.dispose();
        }
        if (localVideoTrack != null) {
            localVideoTrack.dispose();
        }
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
        }
        if (localVideoSource2 != null) {
            localVideoSource2.dispose();
        }
        if (localAudioSource != null) {
            localAudioSource.dispose();
        }
        if (localWebRtcRuntime != null) {
            localWebRtcRuntime.close();
        }
        if (localAudioDeviceModule != null) {
            localAudioDeviceModule.release();
        }
        // Once shut down, later timeout scheduling is skipped through the isShutdown check, and
        // dispatched peer events are rejected and ignored, until a new start replaces it.
        this.iceTimeoutExecutor.shutdownNow();
    }

    /**
     * Each callback ignores events once the session is closed or stopping. A signaling error only
     * reports ERROR and leaves the session running; a session close from the server stops it.
     */
    private final class SignalingListener implements StreamingSignalingClient.Listener {
        @Override
        public void onRemoteAnswer(final SignalSessionDescription sessionDescription) {
            if (isClosed()) {
                return;
            }
            applyRemoteAnswer(sessionDescription);
        }

        @Override
        public void onRemoteIceCandidate(final SignalIceCandidate candidate) {
            if (isClosed()) {
                return;
            }
            applyRemoteCandidate(candidate);
        }

        @Override
        public void onReceiverWaiting() {
            if (isClosed()) {
                return;
            }
            Log.d(TAG, "receiver waiting");
            updateState(StreamingSessionState.WAITING_RECEIVER, "Esperando receptor");
        }

        @Override
        public void onSessionClosed(final String reason) {
            if (isClosed()) {
                return;
            }
            Log.d(TAG, "signaling session closed " + reason);
            // A null reason becomes "Sesion cerrada", which stop also passes back to signaling
            // when closing.
            stop(reason == null ? "Sesion cerrada" : reason);
        }

        @Override
        public void onSignalingError(final String message, final Throwable throwable) {
            if (isClosed()) {
                return;
            }
            Log.e(TAG, "signaling error " + message, throwable);
            updateState(StreamingSessionState.ERROR, message == null ? "Error de señalizacion" : message);
        }
    }

    /**
     * Acts on ICE CHECKING, peer connection state changes and new local candidates; every other
     * callback only logs or does nothing.
     */
    private final class PeerObserver extends PeerObserverAdapter {
        @Override
        public void onSignalingChange(final PeerConnection.SignalingState signalingState) {
            Log.d(TAG, "peer signaling state " + signalingState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
            Log.d(TAG, "peer ice connection state " + iceConnectionState);
            if (iceConnectionState == PeerConnection.IceConnectionState.CHECKING) {
                // Checking has started, so the connect window restarts from now.
                dispatchPeerState(() -> scheduleIceConnectTimeout());
            }
        }

        @Override
        public void onConnectionChange(final PeerConnection.PeerConnectionState newState) {
            Log.d(TAG, "peer connection state " + newState);
            dispatchPeerState(() -> applyConnectionState(newState));
        }

        /**
         * Runs on the executor thread. CONNECTED cancels the timeout; CONNECTING restarts it.
         * FAILED, DISCONNECTED and CLOSED mark fallback-http and report WAITING_RECEIVER without
         * stopping. NEW only updates connectionState.
         */
        private void applyConnectionState(final PeerConnection.PeerConnectionState newState) {
            if (isClosed()) {
                return;
            }
            connectionState = newState == null ? "unknown" : newState.name();
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                synchronized (WebRtcStreamingSession.this) {
                    cancelIceConnectTimeoutLocked();
                }
                updateState(StreamingSessionState.CONNECTED, "Receptor conectado");
            } else if (newState == PeerConnection.PeerConnectionState.CONNECTING) {
                scheduleIceConnectTimeout();
                updateState(StreamingSessionState.CONNECTING, "Conectando");
            } else if (newState == PeerConnection.PeerConnectionState.FAILED
                    || newState == PeerConnection.PeerConnectionState.DISCONNECTED
                    || newState == PeerConnection.PeerConnectionState.CLOSED) {
                synchronized (WebRtcStreamingSession.this) {
                    cancelIceConnectTimeoutLocked();
                }
                Log.d(TAG, "peer disconnected: " + newState);
                connectionState = "fallback-http";
                updateState(
                        StreamingSessionState.WAITING_RECEIVER,
                        "WebRTC desconectado; respaldo HTTP activo"
                );
            }
        }

        @Override
        public void onIceGatheringChange(final PeerConnection.IceGatheringState iceGatheringState) {
            Log.d(TAG, "peer ice gathering state " + iceGatheringState);
        }

        /**
         * Local candidates are sent to signaling as they are gathered. A send failure is reported
         * through dispatchPeerState, so the ERROR update runs on the executor thread.
         */
        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {
            if (isClosed()) {
                return;
            }
            try {
                if (signalingClient == null || descriptor == null) {
                    return;
                }
                signalingClient.sendIceCandidate(
                        descriptor.sessionId,
                        new SignalIceCandidate(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp)
                );
            } catch (final Exception exception) {
                dispatchPeerState(() -> updateState(StreamingSessionState.ERROR, exception.getMessage()));
            }
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] iceCandidates) {
        }

        @Override
        public void onAddStream(final MediaStream mediaStream) {
        }

        @Override
        public void onRemoveStream(final MediaStream mediaStream) {
        }

        @Override
        public void onDataChannel(final DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onIceConnectionReceivingChange(final boolean receiving) {
        }

        @Override
        public void onAddTrack(final RtpReceiver rtpReceiver, final MediaStream[] mediaStreams) {
        }
    }
}

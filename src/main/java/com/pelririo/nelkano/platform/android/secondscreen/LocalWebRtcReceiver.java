/*
 * Receives a second-screen WebRTC session by answering offers that arrive over a
 * LocalSignalChannel. It renders the remote video into a SurfaceViewRenderer and exposes the data
 * channel the other side creates. Each "offer" tears down the current peer and builds a fresh one
 * tagged with a new generation. It then applies the offer and sends back an answer whose codecs
 * have been reordered. Remote ICE candidates for the current rtcId wait in a queue until the offer
 * is applied, and locally gathered candidates go out as "ice" signals. Callbacks from a replaced
 * peer are dropped by comparing generations.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import android.content.Context;
import android.util.Log;

import com.pelririo.nelkano.platform.android.webrtc.PeerObserverAdapter;
import com.pelririo.nelkano.platform.android.webrtc.PixelPerfectGlDrawer;
import com.pelririo.nelkano.platform.android.webrtc.SdpCodecPreferences;
import com.pelririo.nelkano.platform.android.webrtc.SimpleSdpObserver;
import com.pelririo.nelkano.platform.android.webrtc.WebRtcRuntime;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

final class LocalWebRtcReceiver implements AutoCloseable {
    interface Listener {
        void onConnected();

        void onDisconnected();

        void onData(String message);
    }

    private static final String TAG = "NelkanoSecondScreenRtc";

    private final Listener listener;
    private final LocalSignalChannel signaling;
    private final SurfaceViewRenderer renderer;
    private final WebRtcRuntime runtime;
    /**
     * Remote candidates that arrived before the current offer was applied; the list's own monitor
     * guards it together with remoteDescriptionSet.
     */
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();

    private PeerConnection peer;
    /**
     * Session id from the latest offer. It stays null until the first offer, and ice signals
     * carrying a different id are ignored.
     */
    private String rtcId;
    private boolean remoteDescriptionSet;
    private VideoTrack remoteVideoTrack;
    private DataChannel dataChannel;
    // Bumped on every reset so callbacks from replaced peers are ignored.
    private int peerGeneration;

    LocalWebRtcReceiver(Context context, LocalSignalChannel signaling,
            SurfaceViewRenderer renderer, Listener listener) {
        this.signaling = signaling;
        this.renderer = renderer;
        this.listener = listener;
        runtime = new WebRtcRuntime(context);
        // The renderer is initialised once against the runtime's EGL context and is released only
        // in close.
        renderer.init(runtime.eglContext(), null, EglBase.CONFIG_PLAIN,
                new PixelPerfectGlDrawer());
        renderer.setEnableHardwareScaler(true);
        renderer.setMirror(false);
    }

    /**
     * Only "offer" and "ice" signals are acted on; any other type is ignored.
     */
    void handleSignal(LocalSignal signal) {
        if (signal == null) return;
        if ("offer".equals(signal.type)) {
            Log.i(TAG, "receiver offer received");
            // Resetting first bumps peerGeneration, so the Observer that createPeer builds carries
            // the new value and late callbacks from the old peer fail the generation check.
            resetPeer();
            rtcId = signal.string("rtcId");
            createPeer();
            SessionDescription offer = new SessionDescription(
                    SessionDescription.Type.OFFER, signal.string("sdp"));
            peer.setRemoteDescription(new SimpleSdpObserver() {
                @Override
                public void onSetSuccess() {
                    Log.i(TAG, "receiver remote offer set");
                    synchronized (pendingCandidates) {
                        // The flag is set under the lock before flushing, so an ice signal
                        // arriving concurrently goes straight to the peer instead of into a queue
                        // that has already been drained.
                        remoteDescriptionSet = true;
                    }
                    flushCandidates();
                    createAnswer();
                }

                @Override
                public void onSetFailure(String error) {
                    Log.e(TAG, "receiver remote offer failed: " + error);
                }
            }, offer);
        } else if ("ice".equals(signal.type) && rtcId != null
                && rtcId.equals(signal.string("rtcId"))) {
            // Candidates that arrive before any offer (rtcId null) or belong to another session
            // are dropped, not queued.
            IceCandidate candidate = new IceCandidate(signal.string("mid"),
                    signal.integer("index", 0), signal.string("candidate"));
            boolean queued;
            synchronized (pendingCandidates) {
                // WebRTC cannot apply a candidate before the remote description, so candidates are
                // held while there is no peer or the offer is still pending.
                queued = peer == null || !remoteDescriptionSet;
                if (queued) pendingCandidates.add(candidate);
            }
            if (!queued) peer.addIceCandidate(candidate);
        }
    }

    /**
     * Returns false until the sender's channel has been received and is OPEN; otherwise returns
     * the channel's send result for the message as UTF-8 text (binary flag false).
     */
    boolean sendData(String message) {
        if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) return false;
        return dataChannel.send(new DataChannel.Buffer(
                ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)), false));
    }

    private void createPeer() {
        // No STUN or TURN servers are configured, so connectivity depends only on candidates
        // gathered from local interfaces.
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(
                Collections.emptyList());
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Continual gathering keeps producing candidates through onIceCandidate after the first
        // round.
        configuration.continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        peer = runtime.factory().createPeerConnection(configuration,
                new Observer(peerGeneration));
        if (peer == null) throw new IllegalStateException("No se pudo crear receptor WebRTC");
    }

    private void createAnswer() {
        MediaConstraints constraints = new MediaConstraints();
        // The answer asks for video only and no audio.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo", "true"));
        peer.createAnswer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription answer) {
                Log.i(TAG, "receiver answer created");
                // The answer is rewritten to prefer H264, then VP8. The same rewritten string is
                // set locally and sent, so both ends hold identical SDP.
                String preferred = SdpCodecPreferences.preferVideoCodec(
                        answer.description, "H264", "VP8");
                SessionDescription localAnswer = new SessionDescription(answer.type, preferred);
                peer.setLocalDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        Log.i(TAG, "receiver local answer set");
                        signaling.send(new LocalSignal("answer")
                                .put("rtcId", rtcId).put("sdp", preferred));
                    }

                    @Override
                    public void onSetFailure(String error) {
                        Log.e(TAG, "receiver local answer failed: " + error);
                    }
                }, localAnswer);
            }

            @Override
            public void onCreateFailure(String error) {
                Log.e(TAG, "receiver answer failed: " + error);
            }
        }, constraints);
    }

    /**
     * Only video tracks are shown. The previous track is detached before the new one is attached,
     * so the renderer is fed by one track at a time.
     */
    private void attachTrack(MediaStreamTrack track) {
        if (!(track instanceof VideoTrack)) return;
        if (remoteVideoTrack != null) remoteVideoTrack.removeSink(renderer);
        remoteVideoTrack = (VideoTrack) track;
        remoteVideoTrack.addSink(renderer);
    }

    private void registerDataChannel(DataChannel channel) {
        // The old channel's observer is removed first so its messages stop reaching the listener.
        if (dataChannel != null) dataChannel.unregisterObserver();
        dataChannel = channel;
        if (dataChannel == null) return;
        dataChannel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onStateChange() {
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                // slice gives an independent view starting at the current position, so copying the
                // bytes does not move the original buffer's position.
                ByteBuffer data = buffer.data.slice();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                listener.onData(new String(bytes, StandardCharsets.UTF_8));
            }

            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }
        });
    }

    /**
     * Copies and clears the queue under the lock, then adds the candidates outside it, so ice
     * handling is not blocked during the WebRTC calls.
     */
    private void flushCandidates() {
        List<IceCandidate> candidates;
        synchronized (pendingCandidates) {
            candidates = new ArrayList<>(pendingCandidates);
            pendingCandidates.clear();
        }
        for (IceCandidate candidate : candidates) peer.addIceCandidate(candidate);
    }

    /**
     * The generation is bumped before the peer is closed, so any CLOSED state the old peer reports
     * while closing is ignored and does not trigger onDisconnected. The sink and observer are
     * detached first so no frames or messages reach the renderer or the listener afterwards.
     */
    private void resetPeer() {
        peerGeneration++;
        remoteDescriptionSet = false;
        pendingCandidates.clear();
        if (remoteVideoTrack != null) {
            remoteVideoTrack.removeSink(renderer);
            remoteVideoTrack = null;
        }
        if (dataChannel != null) {
            dataChannel.unregisterObserver();
            dataChannel = null;
        }
        if (peer != null) {
            peer.close();
            peer.dispose();
            peer = null;
        }
    }

    /**
     * The peer is torn down before the renderer and runtime are released, because the track sink
     * and the peer both depend on them.
     */
    @Override
    public void close() {
        resetPeer();
        renderer.release();
        runtime.close();
    }

    /**
     * Captures the generation that was current when its peer was created; each callback does
     * nothing once a newer offer has reset the peer.
     */
    private final class Observer extends PeerObserverAdapter {
        private final int generation;

        Observer(int generation) {
            this.generation = generation;
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (generation != peerGeneration) return;
            signaling.send(new LocalSignal("ice").put("rtcId", rtcId)
                    .put("mid", candidate.sdpMid == null ? "" : candidate.sdpMid)
                    .put("index", candidate.sdpMLineIndex)
                    .put("candidate", candidate.sdp));
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            if (generation != peerGeneration) return;
            registerDataChannel(channel);
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            if (generation != peerGeneration) return;
            attachTrack(receiver.track());
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            if (generation != peerGeneration) return;
            Log.i(TAG, "receiver connection=" + state);
            // CONNECTED maps to onConnected, and FAILED, DISCONNECTED or CLOSED map to
            // onDisconnected. Other states are only logged.
            if (state == PeerConnection.PeerConnectionState.CONNECTED) listener.onConnected();
            if (state == PeerConnection.PeerConnectionState.FAILED
                    || state == PeerConnection.PeerConnectionState.DISCONNECTED
                    || state == PeerConnection.PeerConnectionState.CLOSED) {
                listener.onDisconnected();
            }
        }
    }
}

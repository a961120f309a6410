/*
 * Sends a second-screen video stream over WebRTC and starts the session itself. The constructor
 * builds one peer with a screencast video track fed by a ReusableArgbVideoSource, applies bitrate
 * limits from a SecondScreenVideoProfile and creates an ordered control data channel. It then
 * creates an offer at once. Frames pushed through submitFrame flow into that source. The offer,
 * rewritten for codec and bitrate, goes out over the LocalSignalChannel tagged with a random
 * rtcId, and handleSignal accepts only answers and ICE for that id, queuing candidates until the
 * answer is applied. The peer lives as long as the object, and close releases everything once.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import android.content.Context;
import android.util.Log;

import com.pelririo.nelkano.platform.android.webrtc.PeerObserverAdapter;
import com.pelririo.nelkano.platform.android.webrtc.ReusableArgbVideoSource;
import com.pelririo.nelkano.platform.android.webrtc.SdpCodecPreferences;
import com.pelririo.nelkano.platform.android.webrtc.SimpleSdpObserver;
import com.pelririo.nelkano.platform.android.webrtc.WebRtcRuntime;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

final class LocalWebRtcSender implements AutoCloseable {
    interface Listener {
        void onDataReady();

        void onConnected();

        void onDisconnected();

        void onData(String message);
    }

    private static final String TAG = "NelkanoSecondScreenRtc";
    private final Listener listener;
    private final LocalSignalChannel signaling;
    private final WebRtcRuntime runtime;
    private final PeerConnection peer;
    private final VideoSource videoSource;
    private final VideoTrack videoTrack;
    private final ReusableArgbVideoSource frameSource;
    /**
     * Remote candidates held until the answer is applied; the list's monitor also guards
     * remoteDescriptionSet.
     */
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();
    /**
     * Random session token, fixed for this instance. Every outgoing offer and ice signal carries
     * it, and incoming signals with any other rtcId are ignored.
     */
    private final String rtcId = PairingCrypto.randomToken(8);
    private final SecondScreenVideoProfile videoProfile;
    private DataChannel dataChannel;
    private boolean remoteDescriptionSet;
    /**
     * Set by close; after that, submitFrame, handleSignal and sendData do nothing.
     */
    private boolean closed;

    LocalWebRtcSender(Context context, LocalSignalChannel signaling, int sourceWidth,
            int sourceHeight, Listener listener) {
        this.signaling = signaling;
        this.listener = listener;
        // The profile, derived from the source size, supplies the frame size for frameSource and
        // the bitrates used both in the RtpParameters and in the SDP hints.
        videoProfile = SecondScreenVideoProfile.forSource(sourceWidth, sourceHeight);
        runtime = new WebRtcRuntime(context);
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(
                Collections.emptyList());
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        peer = runtime.factory().createPeerConnection(configuration, new Observer());
        if (peer == null) throw new IllegalStateException("No se pudo crear WebRTC local");
        videoSource = runtime.factory().createVideoSource(true);
        videoSource.setIsScreencast(true);
        videoTrack = runtime.factory().createVideoTrack("nelkano-second-screen-video", videoSource);
        frameSource = new ReusableArgbVideoSource(videoSource, videoProfile.width,
                videoProfile.height, 60);
        // The track must be added before configureBitrate, which only walks the senders that
        // already exist, and before createOffer, so the offer includes the video section.
        peer.addTrack(videoTrack, Collections.singletonList("nelkano-second-screen"));
        configureBitrate(videoProfile);
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = true;
        // Created on this side before the offer so the offer includes it; the receiver gets it
        // through onDataChannel. Delivery is ordered.
        dataChannel = peer.createDataChannel("nelkano-second-screen-control", init);
        registerDataChannel(dataChannel);
        frameSource.start();
        createOffer();
    }

    void submitFrame(int[] argbPixels, int width, int height, long timestampNs) {
        // Frames submitted after close are dropped.
        if (!closed) frameSource.submitFrame(argbPixels, width, height, timestampNs);
    }

    void handleSignal(LocalSignal signal) {
        // Null signals, and signals whose rtcId differs from this sender's, are filtered out
        // before the type is looked at.
        if (closed || signal == null || !rtcId.equals(signal.string("rtcId"))) return;
        if ("answer".equals(signal.type)) {
            SessionDescription answer = new SessionDescription(
                    SessionDescription.Type.ANSWER, signal.string("sdp"));
            peer.setRemoteDescription(new SimpleSdpObserver() {
                @Override
                public void onSetSuccess() {
                    synchronized (pendingCandidates) {
                        remoteDescriptionSet = true;
                    }
                    flushCandidates();
                }
            }, answer);
        } else if ("ice".equals(signal.type)) {
            IceCandidate candidate = new IceCandidate(signal.string("mid"),
                    signal.integer("index", 0), signal.string("candidate"));
            boolean addNow;
            synchronized (pendingCandidates) {
                // Whether to add now or queue is decided under the lock, paired with the flag set
                // in onSetSuccess, so no candidate is queued after the flush.
                addNow = remoteDescriptionSet;
                if (!addNow) pendingCandidates.add(candidate);
            }
            if (addNow) peer.addIceCandidate(candidate);
        }
    }

    boolean sendData(String message) {
        // False after close, before the channel opens (before onDataReady), or when it has closed;
        // otherwise the result of sending the UTF-8 text.
        if (closed || dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
            return false;
        }
        ByteBuffer bytes = ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8));
        return dataChannel.send(new DataChannel.Buffer(bytes, false));
    }

    private void createOffer() {
        MediaConstraints constraints = new MediaConstraints();
        // Both receive flags are false, so the offer only sends the added video track and asks to
        // receive nothing.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo", "false"));
        peer.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                Log.i(TAG, "sender offer created");
                // The bps values are divided by 1000 with integer division before being used as
                // SDP hints, so 2_500_000 bps becomes 2500 and 1_234_567 truncates to 1234.
                String preferred = SdpCodecPreferences.withVideoBitrateHints(
                        SdpCodecPreferences.preferVideoCodec(offer.description, "H264", "VP8"),
                        "H264", videoProfile.minBitrateBps / 1000,
                        videoProfile.startBitrateBps / 1000, videoProfile.maxBitrateBps / 1000);
                SessionDescription localOffer = new SessionDescription(offer.type, preferred);
                peer.setLocalDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        Log.i(TAG, "sender local offer set");
                        // The same rewritten string is set locally and sent, so the receiver
                        // answers exactly what this side applied.
                        signaling.send(new LocalSignal("offer")
                                .put("rtcId", rtcId).put("sdp", preferred));
                    }

                    @Override
                    public void onSetFailure(String error) {
                        Log.e(TAG, "sender local offer failed: " + error);
                    }
                }, localOffer);
            }

            @Override
            public void onCreateFailure(String error) {
                Log.e(TAG, "sender offer failed: " + error);
            }
        }, constraints);
    }

    /**
     * Only the first encoding of each sender that has a video track is changed, and senders
     * without encodings are skipped. MAINTAIN_RESOLUTION makes the encoder lower the frame rate
     * rather than the resolution under load. A rejected setParameters is only logged.
     */
    private void configureBitrate(SecondScreenVideoProfile profile) {
        for (RtpSender sender : peer.getSenders()) {
            if (sender.track() == null || !"video".equals(sender.track().kind())) continue;
            RtpParameters parameters = sender.getParameters();
            if (parameters.encodings == null || parameters.encodings.isEmpty()) continue;
            RtpParameters.Encoding encoding = parameters.encodings.get(0);
            encoding.minBitrateBps = profile.minBitrateBps;
            encoding.maxBitrateBps = profile.maxBitrateBps;
            // The same 60 is passed to frameSource in the constructor.
            encoding.maxFramerate = 60;
            encoding.scaleResolutionDownBy = 1.0;
            encoding.bitratePriority = 2.0;
            parameters.degradationPreference =
                    RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
            if (!sender.setParameters(parameters)) {
                Log.w(TAG, "could not apply second-screen quality profile");
            }
        }
    }

    private void flushCandidates() {
        List<IceCandidate> candidates;
        synchronized (pendingCandidates) {
            candidates = new ArrayList<>(pendingCandidates);
            pendingCandidates.clear();
        }
        for (IceCandidate candidate : candidates) peer.addIceCandidate(candidate);
    }

    private void registerDataChannel(DataChannel channel) {
        if (channel == null) return;
        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onStateChange() {
                // onStateChange fires on every state change, so onDataReady is reported only when
                // the new state is OPEN.
                if (channel.state() == DataChannel.State.OPEN) {
                    Log.i(TAG, "sender data channel open");
                    listener.onDataReady();
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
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

    @Override
    public void close() {
        // Safe to call more than once. Frames stop first, then the channel and the peer are
        // released, then the track and source, and the runtime last because the others came from
        // its factory.
        if (closed) return;
        closed = true;
        frameSource.close();
        if (dataChannel != null) {
            dataChannel.unregisterObserver();
            dataChannel.close();
            dataChannel.dispose();
            dataChannel = null;
        }
        peer.close();
        peer.dispose();
        videoTrack.dispose();
        videoSource.dispose();
        runtime.close();
    }

    /**
     * Needs no generation check, unlike the receiver's observer, because this peer is never
     * replaced.
     */
    private final class Observer extends PeerObserverAdapter {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            signaling.send(new LocalSignal("ice").put("rtcId", rtcId)
                    .put("mid", candidate.sdpMid == null ? "" : candidate.sdpMid)
                    .put("index", candidate.sdpMLineIndex)
                    .put("candidate", candidate.sdp));
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            Log.i(TAG, "sender connection=" + state);
            // CONNECTED maps to onConnected, and FAILED, CLOSED or DISCONNECTED map to
            // onDisconnected. Other states are only logged.
            if (state == PeerConnection.PeerConnectionState.CONNECTED) listener.onConnected();
            if (state == PeerConnection.PeerConnectionState.FAILED
                    || state == PeerConnection.PeerConnectionState.CLOSED
                    || state == PeerConnection.PeerConnectionState.DISCONNECTED) {
                listener.onDisconnected();
            }
        }
    }
}

package com.pelririo.nelkano.platform.android.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.YuvHelper;

/**
 * Test stand-in for the native WebRTC library (its .so is built for Android devices and cannot load
 * under Robolectric; tests that build media also instrument org.webrtc, so its other native calls do
 * nothing): peer connections inside this JVM that find each other through the SDP they
 * exchange. A peer connects once it has a local and a remote description and one remote candidate;
 * then each side receives a remote track for every track the other added, the offerer's data
 * channel opens on both sides and carries messages across, and the frames a video source captures
 * reach the sinks of the remote tracks it feeds, whole. ARGB pictures become I420 as libyuv
 * converts them (BT.601, studio range). Callbacks run on one thread, as WebRTC's signaling thread
 * does. Only the members the app calls are here.
 */
public final class WebRtcShadows {
    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "fake-webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicLong IDS = new AtomicLong(1);
    private static final Map<Long, Peer> PEERS = new ConcurrentHashMap<>();
    /** Each local video track's source, by the track. */
    private static final Map<VideoTrack, Long> TRACK_SOURCES = new ConcurrentHashMap<>();
    /** The remote video tracks each source feeds, by the source. */
    private static final Map<Long, List<Long>> FED_TRACKS = new ConcurrentHashMap<>();
    /** The sinks added to each video track, by the track. */
    private static final Map<Long, List<VideoSink>> SINKS = new ConcurrentHashMap<>();
    private static final Map<Long, VideoSink> WRAPPED_SINKS = new ConcurrentHashMap<>();

    private WebRtcShadows() {}

    @Implements(PeerConnectionFactory.class)
    public static class Factory {
        @Implementation
        protected static void initialize(PeerConnectionFactory.InitializationOptions options) {}

        @Implementation
        protected static void checkInitializeHasBeenCalled() {}

        @Implementation
        protected PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                                      PeerConnection.Observer observer) {
            long id = IDS.getAndIncrement();
            PeerConnection connection = ReflectionHelpers.callConstructor(PeerConnection.class,
                ClassParameter.from(long.class, id));
            Peer peer = Shadow.extract(connection);
            peer.id = id;
            peer.observer = observer;
            PEERS.put(id, peer);
            return connection;
        }

        @Implementation
        protected VideoSource createVideoSource(boolean screencast) {
            return new VideoSource(IDS.getAndIncrement());
        }

        @Implementation
        protected VideoTrack createVideoTrack(String id, VideoSource source) {
            VideoTrack track = new VideoTrack(IDS.getAndIncrement());
            TRACK_SOURCES.put(track, ReflectionHelpers.<Long>callInstanceMethod(source, "getNativeVideoTrackSource"));
            return track;
        }

        @Implementation
        protected AudioSource createAudioSource(MediaConstraints constraints) {
            return new AudioSource(IDS.getAndIncrement());
        }

        @Implementation
        protected AudioTrack createAudioTrack(String id, AudioSource source) {
            return new AudioTrack(IDS.getAndIncrement());
        }

        @Implementation
        protected void dispose() {}
    }

    /** A video source's native track source: each captured frame is taken whole, unscaled. */
    @Implements(className = "org.webrtc.NativeAndroidVideoTrackSource")
    public static class VideoTrackSource {
        @Implementation
        protected VideoProcessor.FrameAdaptationParameters adaptFrame(VideoFrame frame) {
            int width = frame.getBuffer().getWidth();
            int height = frame.getBuffer().getHeight();
            return new VideoProcessor.FrameAdaptationParameters(0, 0, width, height, width, height, frame.getTimestampNs(), false);
        }

        @Implementation
        protected static void nativeOnFrameCaptured(long source, int rotation, long timestampNs, VideoFrame.Buffer buffer) {
            VideoFrame frame = new VideoFrame(buffer, rotation, timestampNs);
            for (long track : FED_TRACKS.getOrDefault(source, List.of())) {
                for (VideoSink sink : SINKS.getOrDefault(track, List.of())) sink.onFrame(frame);
            }
        }
    }

    /** A video track's sinks, as the native track keeps them. */
    @Implements(VideoTrack.class)
    public static class Track {
        @Implementation
        protected static long nativeWrapSink(VideoSink sink) {
            long handle = IDS.getAndIncrement();
            WRAPPED_SINKS.put(handle, sink);
            return handle;
        }

        @Implementation
        protected static void nativeAddSink(long track, long sink) {
            SINKS.computeIfAbsent(track, key -> new CopyOnWriteArrayList<>()).add(WRAPPED_SINKS.get(sink));
        }

        @Implementation
        protected static void nativeRemoveSink(long track, long sink) {
            SINKS.getOrDefault(track, new ArrayList<>()).remove(WRAPPED_SINKS.get(sink));
        }

        @Implementation
        protected static void nativeFreeSink(long sink) {
            WRAPPED_SINKS.remove(sink);
        }
    }

    /** libyuv's ABGRToI420: bytes R, G, B, A in; Y for each pixel, U and V for each 2x2 block. */
    @Implements(YuvHelper.class)
    public static class Yuv {
        @Implementation
        protected static void nativeABGRToI420(ByteBuffer src, int srcStride, ByteBuffer dstY, int dstStrideY,
                                               ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                               int width, int height) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int p = y * srcStride + x * 4;
                    int r = src.get(p) & 0xFF, g = src.get(p + 1) & 0xFF, b = src.get(p + 2) & 0xFF;
                    dstY.put(y * dstStrideY + x, (byte) ((66 * r + 129 * g + 25 * b + 0x1080) >> 8));
                }
            }
            for (int y = 0; y < height; y += 2) {
                for (int x = 0; x < width; x += 2) {
                    int r = 0, g = 0, b = 0;
                    for (int i = 0; i < 4; i++) {
                        int p = Math.min(y + i / 2, height - 1) * srcStride + Math.min(x + i % 2, width - 1) * 4;
                        r += src.get(p) & 0xFF;
                        g += src.get(p + 1) & 0xFF;
                        b += src.get(p + 2) & 0xFF;
                    }
                    r = (r + 2) >> 2;
                    g = (g + 2) >> 2;
                    b = (b + 2) >> 2;
                    dstU.put(y / 2 * dstStrideU + x / 2, (byte) ((112 * b - 74 * g - 38 * r + 0x8080) >> 8));
                    dstV.put(y / 2 * dstStrideV + x / 2, (byte) ((112 * r - 94 * g - 18 * b + 0x8080) >> 8));
                }
            }
        }
    }

    @Implements(className = "org.webrtc.PeerConnectionFactory$Builder")
    public static class FactoryBuilder {
        @Implementation
        protected PeerConnectionFactory createPeerConnectionFactory() {
            return ReflectionHelpers.callConstructor(PeerConnectionFactory.class,
                ClassParameter.from(long.class, IDS.getAndIncrement()));
        }
    }

    @Implements(PeerConnection.class)
    public static class Peer {
        long id;
        PeerConnection.Observer observer;
        private final List<DataChannel> channels = new ArrayList<>();
        private final List<MediaStreamTrack> tracks = new CopyOnWriteArrayList<>();
        private SessionDescription local;
        private long remoteId;
        private int remoteCandidates;
        private boolean linked;
        private PeerConnection.IceConnectionState ice = PeerConnection.IceConnectionState.NEW;

        /** Peers left open by one test are not found by the next. */
        @Resetter
        public static void reset() {
            PEERS.clear();
            TRACK_SOURCES.clear();
            FED_TRACKS.clear();
            SINKS.clear();
            WRAPPED_SINKS.clear();
        }

        private String sdp(String type) {
            return "v=0\r\no=- " + id + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=" + type + "\r\na=fake-peer:" + id + "\r\n";
        }

        @Implementation
        protected DataChannel createDataChannel(String label, DataChannel.Init init) {
            DataChannel channel = new DataChannel(IDS.getAndIncrement());
            Channel shadow = Shadow.extract(channel);
            shadow.label = label;
            channels.add(channel);
            return channel;
        }

        @Implementation
        protected void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
            SIGNALING.execute(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, sdp("offer"))));
        }

        @Implementation
        protected void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
            SIGNALING.execute(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.ANSWER, sdp("answer"))));
        }

        @Implementation
        protected void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
            SIGNALING.execute(() -> {
                boolean first = local == null;
                local = description;
                sdpObserver.onSetSuccess();
                if (first) {
                    observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 " + (40000 + id) + " typ host"));
                }
                tryLink();
            });
        }

        @Implementation
        protected void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
            SIGNALING.execute(() -> {
                for (String line : description.description.split("\r\n")) {
                    if (line.startsWith("a=fake-peer:")) remoteId = Long.parseLong(line.substring(12));
                }
                if (remoteId == 0) {
                    sdpObserver.onSetFailure("unknown remote peer");
                    return;
                }
                sdpObserver.onSetSuccess();
                tryLink();
            });
        }

        @Implementation
        protected boolean addIceCandidate(IceCandidate candidate) {
            SIGNALING.execute(() -> {
                remoteCandidates++;
                tryLink();
            });
            return true;
        }

        @Implementation
        protected RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
            tracks.add(track);
            return null;
        }

        @Implementation
        protected List<RtpSender> getSenders() {
            return new ArrayList<>();
        }

        @Implementation
        protected void restartIce() {}

        @Implementation
        protected PeerConnection.IceConnectionState iceConnectionState() {
            return ice;
        }

        private boolean ready() {
            return local != null && remoteId != 0 && remoteCandidates > 0;
        }

        /** Runs on the signaling thread: joins the two peers once both are ready. */
        private void tryLink() {
            Peer remote = PEERS.get(remoteId);
            if (linked || remote == null || !ready() || !remote.ready() || remote.remoteId != id) return;
            linked = true;
            remote.linked = true;
            Peer offerer = local.type == SessionDescription.Type.OFFER ? this : remote;
            Peer answerer = offerer == this ? remote : this;
            List<DataChannel> announced = new ArrayList<>();
            for (DataChannel channel : offerer.channels) {
                Channel mine = Shadow.extract(channel);
                DataChannel other = new DataChannel(IDS.getAndIncrement());
                Channel theirs = Shadow.extract(other);
                theirs.label = mine.label;
                mine.peer = theirs;
                theirs.peer = mine;
                answerer.channels.add(other);
                announced.add(other);
            }
            for (MediaStreamTrack track : offerer.tracks) answerer.receive(track);
            for (MediaStreamTrack track : answerer.tracks) offerer.receive(track);
            for (Peer peer : new Peer[] {offerer, answerer}) {
                peer.ice = PeerConnection.IceConnectionState.CONNECTED;
                peer.observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
                peer.observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED);
            }
            for (DataChannel channel : announced) answerer.observer.onDataChannel(channel);
            for (Peer peer : new Peer[] {offerer, answerer}) {
                for (DataChannel channel : peer.channels) {
                    Channel shadow = Shadow.extract(channel);
                    shadow.open();
                }
            }
        }

        /** Announces the remote side of a track the other peer sent; a video one is fed by that track's source. */
        private void receive(MediaStreamTrack sent) {
            long id = IDS.getAndIncrement();
            MediaStreamTrack track = sent instanceof VideoTrack ? new VideoTrack(id) : new AudioTrack(id);
            if (sent instanceof VideoTrack) {
                FED_TRACKS.computeIfAbsent(TRACK_SOURCES.get(sent), key -> new CopyOnWriteArrayList<>()).add(id);
            }
            RtpReceiver receiver = ReflectionHelpers.callConstructor(RtpReceiver.class,
                ClassParameter.from(long.class, IDS.getAndIncrement()));
            ReflectionHelpers.setField(receiver, "cachedTrack", track);
            RtpTransceiver transceiver = ReflectionHelpers.callConstructor(RtpTransceiver.class,
                ClassParameter.from(long.class, IDS.getAndIncrement()));
            ReflectionHelpers.setField(transceiver, "cachedReceiver", receiver);
            observer.onAddTrack(receiver, new MediaStream[0]);
            observer.onTrack(transceiver);
        }

        @Implementation
        protected void close() {
            ice = PeerConnection.IceConnectionState.CLOSED;
            SIGNALING.execute(() -> {
                for (DataChannel channel : channels) {
                    Channel shadow = Shadow.extract(channel);
                    shadow.close();
                }
            });
        }

        @Implementation
        protected void dispose() {
            PEERS.remove(id);
        }
    }

    @Implements(DataChannel.class)
    public static class Channel {
        String label;
        Channel peer;
        private volatile DataChannel.State state = DataChannel.State.CONNECTING;
        private volatile DataChannel.Observer observer;

        void open() {
            if (state != DataChannel.State.CONNECTING) return;
            state = DataChannel.State.OPEN;
            DataChannel.Observer current = observer;
            if (current != null) current.onStateChange();
        }

        @Implementation
        protected String label() { return label; }

        @Implementation
        protected DataChannel.State state() { return state; }

        @Implementation
        protected long bufferedAmount() { return 0L; }

        @Implementation
        protected void registerObserver(DataChannel.Observer value) { observer = value; }

        @Implementation
        protected void unregisterObserver() { observer = null; }

        @Implementation
        protected boolean send(DataChannel.Buffer buffer) {
            if (state != DataChannel.State.OPEN || peer == null) return false;
            ByteBuffer data = buffer.data.slice();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            Channel target = peer;
            SIGNALING.execute(() -> {
                DataChannel.Observer current = target.observer;
                if (current != null && target.state == DataChannel.State.OPEN) {
                    current.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(bytes), buffer.binary));
                }
            });
            return true;
        }

        @Implementation
        protected void close() {
            if (state == DataChannel.State.CLOSED) return;
            state = DataChannel.State.CLOSED;
            DataChannel.Observer current = observer;
            if (current != null) current.onStateChange();
            Channel other = peer;
            if (other != null) SIGNALING.execute(other::close);
        }

        @Implementation
        protected void dispose() {}
    }
}

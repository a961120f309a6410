/*
 * Builds the ICE server list for streaming, either empty from the build or parsed from the host's
 * JSON, and keeps it read-only. The relay flag comes from iceTransportPolicy. iceServers and
 * forceRelay are read by whoever sets up the peer connection, and summary gives a short line of
 * counts.
 */
package com.pelririo.nelkano.platform.android.streaming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/** The ICE servers a streaming session uses, and whether only relay candidates are allowed. */
public final class StreamingIceConfig {
    private final List<PeerConnection.IceServer> servers;
    private final boolean forceRelay;

    private StreamingIceConfig(List<PeerConnection.IceServer> servers, boolean forceRelay) {
        // The list is wrapped read-only, and the factory methods keep no other reference to it, so
        // it does not change after construction.
        this.servers = Collections.unmodifiableList(servers);
        this.forceRelay = forceRelay;
    }

    /** The build carries no ICE servers, so sessions built from it use host candidates only. */
    public static StreamingIceConfig fromBuildConfig() {
        return new StreamingIceConfig(new ArrayList<>(), false);
    }

    /** {iceServers:[{urls: string|[string], username?, credential?}], iceTransportPolicy?: "relay"|"all"}. */
    public static StreamingIceConfig fromEndpointJson(JSONObject json) throws Exception {
        JSONArray list = json.optJSONArray("iceServers");
        // A missing iceServers key is an error, while an empty array gives an empty config.
        // Callers such as startSpectator fall back to the build config on this exception.
        if (list == null) {
            throw new IllegalArgumentException("ice-config sin iceServers");
        }
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (int index = 0; index < list.length(); index++) {
            JSONObject server = list.getJSONObject(index);
            List<String> urls = new ArrayList<>();
            // urls may be an array or a single string; when it is missing altogether, getString
            // throws and the whole config is rejected.
            JSONArray array = server.optJSONArray("urls");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) urls.add(array.getString(i));
            } else {
                urls.add(server.getString("urls"));
            }
            servers.add(PeerConnection.IceServer.builder(urls)
                    .setUsername(server.optString("username", ""))
                    .setPassword(server.optString("credential", ""))
                    .createIceServer());
        }
        // Any other value than relay, including none, allows all candidate types.
        return new StreamingIceConfig(servers, "relay".equals(json.optString("iceTransportPolicy")));
    }

    public List<PeerConnection.IceServer> iceServers() {
        return servers;
    }

    public boolean forceRelay() {
        return forceRelay;
    }

    public String summary() {
        // This counts servers, not URLs. A server with both turn: and turns: URLs counts once,
        // since both start with turn; for example, one STUN server and one such TURN server give
        // servers=2 turn=1 relay=false.
        int turn = 0;
        for (PeerConnection.IceServer server : servers) {
            for (String url : server.urls) {
                if (url.startsWith("turn")) {
                    turn++;
                    break;
                }
            }
        }
        return "servers=" + servers.size() + " turn=" + turn + " relay=" + forceRelay;
    }
}

/*
 * Persists second-screen pairing data in a private SharedPreferences file: an installation id
 * created on first use, the receiver-enabled flag, the last receiver used, and each peer's secret
 * and display name. Peer data is stored under keys that prefix the peer id with secret. or name.
 * Writes use apply, so they go to disk asynchronously but later reads through the same preferences
 * see them.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PairingStore {
    private static final String PREFS = "nelkano-second-screen-pairings";
    private static final String LAST_RECEIVER_ID = "last-receiver-id";
    private static final String RECEIVER_ENABLED = "receiver-enabled";

    private final SharedPreferences preferences;

    PairingStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String installationId() {
        String stored = preferences.getString("installation-id", null);
        // On the first call, 18 random bytes are generated as 36 hex characters and stored; later
        // calls return the stored value.
        if (stored != null && !stored.isEmpty()) return stored;
        String generated = PairingCrypto.randomToken(18);
        preferences.edit().putString("installation-id", generated).apply();
        return generated;
    }

    String deviceName() {
        String model = Build.MODEL == null ? "Android" : Build.MODEL.trim();
        return "Nelkano - " + model;
    }

    boolean receiverEnabled() {
        return preferences.getBoolean(RECEIVER_ENABLED, false);
    }

    void setReceiverEnabled(boolean enabled) {
        preferences.edit().putBoolean(RECEIVER_ENABLED, enabled).apply();
    }

    String secretForPeer(String peerId) {
        return preferences.getString("secret." + peerId, null);
    }

    String nameForPeer(String peerId) {
        // Falls back to the peer id itself when no name was stored.
        return preferences.getString("name." + peerId, peerId);
    }

    /**
     * A null peer name is stored as the peer id, so nameForPeer then returns the id for that peer.
     */
    void remember(String peerId, String peerName, String secret) {
        preferences.edit()
            .putString("secret." + peerId, secret)
            .putString("name." + peerId, peerName == null ? peerId : peerName)
            .apply();
    }

    void rememberLastReceiver(String receiverId) {
        if (receiverId == null || receiverId.isEmpty()) return;
        preferences.edit().putString(LAST_RECEIVER_ID, receiverId).apply();
    }

    String lastReceiverId() {
        return preferences.getString(LAST_RECEIVER_ID, null);
    }

    void forget(String peerId) {
        SharedPreferences.Editor editor = preferences.edit()
            .remove("secret." + peerId)
            .remove("name." + peerId);
        // The last-receiver entry is dropped only when it points at the peer being forgotten, and
        // everything happens in a single edit.
        if (peerId != null && peerId.equals(lastReceiverId())) editor.remove(LAST_RECEIVER_ID);
        editor.apply();
    }

    List<String> rememberedPeerIds() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Only the secret key decides which peers count as remembered, so a stored name alone
            // does not. For example, the key secret.abc yields peer id abc.
            if (entry.getKey().startsWith("secret.")) {
                result.add(entry.getKey().substring("secret.".length()));
            }
        }
        return result;
    }
}

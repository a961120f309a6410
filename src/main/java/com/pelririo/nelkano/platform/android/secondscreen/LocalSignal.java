/*
 * Wraps one JSON object as a protocol message whose type and version are stored as fields in the
 * JSON itself, with typed reads that fall back to defaults.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import org.json.JSONException;
import org.json.JSONObject;

/** Small typed JSON signaling message shared by sender and receiver. */
final class LocalSignal {
    static final int PROTOCOL_VERSION = 1;

    final String type;
    final JSONObject json;

    /**
     * Every locally built signal carries PROTOCOL_VERSION, which is what the receiver's hello
     * check reads.
     */
    LocalSignal(String type) {
        this.type = type;
        this.json = new JSONObject();
        put("type", type);
        put("version", PROTOCOL_VERSION);
    }

    private LocalSignal(JSONObject json) {
        this.json = json;
        // A message without a type gets "", so it matches no handshake case.
        this.type = json.optString("type", "");
    }

    /**
     * Returns this for chaining; a JSONException is rethrown as an unchecked
     * IllegalArgumentException.
     */
    LocalSignal put(String name, Object value) {
        try {
            json.put(name, value);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A missing field reads as "" or the given fallback; the receiver's receiverId check relies on
     * "" meaning absent.
     */
    String string(String name) { return json.optString(name, ""); }
    int integer(String name, int fallback) { return json.optInt(name, fallback); }
    boolean bool(String name, boolean fallback) { return json.optBoolean(name, fallback); }

    static LocalSignal parse(String raw) throws JSONException {
        return new LocalSignal(new JSONObject(raw));
    }

    @Override
    public String toString() {
        return json.toString();
    }
}

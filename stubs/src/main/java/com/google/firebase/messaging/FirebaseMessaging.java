// STAND-IN for Firebase's FirebaseMessaging: a device push token kept in this process. getToken gives
// one random token until deleteToken drops it; no push service is contacted.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return Task.done(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Task.done(null);
    }
}

// STAND-IN for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging, not served
// whole): a plain Android service whose push callbacks the app overrides. Nothing delivers pushes here;
// a test or a local tool calls onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

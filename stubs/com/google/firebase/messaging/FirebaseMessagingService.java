// Stand-in for Firebase Cloud Messaging's service, whose client needs Google's push servers and
// Play services: a plain Service whose callbacks the app overrides.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}

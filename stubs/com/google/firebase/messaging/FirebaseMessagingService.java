// Stand-in for Firebase Cloud Messaging's service: no push service here, nothing calls it by
// itself; a test hands a RemoteMessage (or a token) to the service's methods.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

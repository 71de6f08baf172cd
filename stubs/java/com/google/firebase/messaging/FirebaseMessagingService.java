// Stand-in (stubs/): plain replacement for the Firebase Cloud Messaging service, whose served
// client needs Google Play services and Google's servers; an Android Service whose
// onMessageReceived the app overrides. No server can deliver here: runs and tests call
// onMessageReceived with a RemoteMessage they build.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message received; does nothing by default. */
    public void onMessageReceived(RemoteMessage remoteMessage) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

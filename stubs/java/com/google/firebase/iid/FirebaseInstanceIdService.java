// Stand-in (stubs/): plain replacement for the Firebase instance id service, which the served
// packages no longer have; an Android Service whose onTokenRefresh the app overrides. On create
// it hands the application context to FirebaseInstanceId and, when that made this install's token
// just now, calls onTokenRefresh (as the real service is told of a new token). Nothing else
// refreshes a token here.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        if (FirebaseInstanceId.getInstance().attach(getApplicationContext())) {
            onTokenRefresh();
        }
    }

    /** Called when this install's token is new; does nothing by default. */
    public void onTokenRefresh() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

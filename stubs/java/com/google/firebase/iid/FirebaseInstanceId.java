// Stand-in (stubs/): plain replacement for the Firebase instance id, whose served client needs
// Google Play services and Google's servers; getToken() is this install's token, a random UUID
// made once and kept in the app's SharedPreferences.
//
// getInstance() takes no Context, so the context comes from FirebaseInstanceIdService: its
// onCreate hands over the application context (attach). That keeps the stand-in free of app code
// and of hidden platform API (ActivityThread), and works the same on a device and under
// Robolectric. Before any such service was created getToken() returns null, which the real
// getToken() also does while no token exists yet (callers handle null).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "firebase_instance_id";
    private static final String TOKEN_KEY = "token";

    private static FirebaseInstanceId instance;

    private Context context;

    private FirebaseInstanceId() {}

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** This install's token, or null while no context is known yet. */
    public synchronized String getToken() {
        return context == null ? null : preferences().getString(TOKEN_KEY, null);
    }

    /**
     * Takes the application context and makes this install's token if there is none yet.
     * @return true if the token was made now (so the service reports a refresh)
     */
    synchronized boolean attach(Context context) {
        this.context = context.getApplicationContext();
        if (preferences().getString(TOKEN_KEY, null) != null) {
            return false;
        }
        preferences().edit().putString(TOKEN_KEY, UUID.randomUUID().toString()).commit();
        return true;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

package valmeMex.valmeMex.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * A container class for managing Firebase Tokens.
 *
 */
public class FirebaseTokenContainer {

    private static String NOTIFICATION_PREFERENCES = "notifications_preferences";
    private static String TOKEN_KEY = "token";

    private static FirebaseTokenContainer instance;
    private final Object lock = new Object();
    private List<OnReceiveTokenListener> tokenListeners;

    private volatile String token;
    private OnTokenRefreshListener listener;

    // Private Constructor
    private FirebaseTokenContainer(Context context) {
        // Token cached from preferences so waiters are served at once after a restart; null if
        // none was stored.
        token = context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE).getString(TOKEN_KEY, null);
        this.tokenListeners = new ArrayList<>();
    }

    // Static 'instance' method
    public static synchronized FirebaseTokenContainer getInstance(Context context) {
        // Only the first caller's context is used for loading the stored token.
        if (instance == null) {
            instance = new FirebaseTokenContainer(context);
        }
        return instance;
    }

    /**
     * Updates the firebase reg. ID token.
     * @param token the new FCM Token to store.
     */
    public void updateToken(Context context, String token) {
        synchronized (lock) {
            SharedPreferences.Editor editor = context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE).edit();
            editor.putString(TOKEN_KEY, token);
            // apply() writes asynchronously; the in-memory token is updated right away.
            editor.apply();
            this.token = token;


            if (this.listener != null) {
                // Listener called while holding the lock.
                listener.onTokenChange(token);
            }
            tryInvokeTokenListeners();
        }
    }

    /**
     * Sets a new listener class that keeps track on the new token refreshes.
     * @param listener the new OnTokenRefreshListener that's listening for events.
     */
    public void setOnTokenRefreshListener(OnTokenRefreshListener listener) {
        synchronized (lock) {
            this.listener = listener;
            // A new listener immediately receives an existing token.
            if (token != null) {
                listener.onTokenChange(token);
            }
        }
    }

    /**
     * Receiver for the current FCM token.
     * @param listener the class for receiving the current FCM token.
     */
    public void waitForToken(OnReceiveTokenListener listener) {
        synchronized (lock) {
            this.tokenListeners.add(listener);
            // Runs at once if a token is already known; otherwise the listener waits for
            // updateToken.
            tryInvokeTokenListeners();
        }
    }

    /**
     * Passes the token to all waiting listeners and clears them, if a token is available.
     */
    private void tryInvokeTokenListeners() {
        synchronized (lock) {
            if (token != null) {
                // Listeners run synchronously under the lock, so long work in them blocks token
                // updates.
                for (OnReceiveTokenListener listener : tokenListeners) {
                    listener.withToken(token);
                }
                // Each queued listener fires exactly once, then is removed.
                this.tokenListeners.clear();
            }
        }
    }

    /**
     * Fetch the current token.
     */
    public String getToken() {
        // Read without the lock; may be null before the first token arrives.
        return token;
    }

    /**
     * An interface for emitting a new token.
     */
    public interface OnTokenRefreshListener{
        /**
         * Emit a new token via an event
         * @param token the current Firebase token.
         */
        void onTokenChange(String token);
    }

    /**
     * An interface for receiving a new token through a listener class.
     */
    public interface OnReceiveTokenListener {
        /**
         * Receive a new token from an event stream.
         * @param token the new token received from the event.
         */
        void withToken(String token);
    }
}

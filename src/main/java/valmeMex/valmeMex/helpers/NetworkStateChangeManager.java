package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateChangeManager {

    private static final Object LISTENER_LOCK = new Object();
    private static final Object THREAD_LOCK = new Object();

    private static final int POLL_INTERVAL_MS = 10000;

    private ConnectivityManager cm;

    private volatile Thread networkPollThread;
    private volatile boolean networkPollThreadRunning;
    private NetworkStateChangeListener listener;

    private boolean wasConnectedDuringPreviousCheck;

    public interface NetworkStateChangeListener {
        void onChange(boolean isNetworkConnected);
    }

    public NetworkStateChangeManager(Context context) {
        this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Each start makes a new thread and resets the previous state to disconnected, so a connected
     * network fires onChange(true) on the first poll.
     */
    public void start() {
        synchronized (THREAD_LOCK) {
            wasConnectedDuringPreviousCheck = false;

            networkPollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    pollThreadWork();
                }
            });
            // Set after the new thread is current, so an older thread that sees it set also sees
            // that it was replaced, and exits.
            networkPollThreadRunning = true;

            networkPollThread.start();
        }
    }

    /**
     * Stopping only clears the flag; the thread ends after its current sleep, so it can take up to
     * POLL_INTERVAL_MS.
     */
    public void stop() {
        synchronized (THREAD_LOCK) {
            if (networkPollThread != null) {
                networkPollThreadRunning = false;
            }
        }
    }

    public void setListener(NetworkStateChangeListener listener) {
        synchronized (LISTENER_LOCK) {
            this.listener = listener;
        }
    }

    private void pollThreadWork() {
        // A thread replaced by a later start() exits too, so only one thread polls.
        while (networkPollThreadRunning && networkPollThread == Thread.currentThread()) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnectedNow = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            // The listener is called only on transitions and from the poll thread, not the main
            // thread.
            if (wasConnectedDuringPreviousCheck != isConnectedNow) {
                synchronized (LISTENER_LOCK) {
                    if (listener != null) {
                        listener.onChange(isConnectedNow);
                    }
                }
            }

            wasConnectedDuringPreviousCheck = isConnectedNow;

            try {
                // An interrupt merely shortens the wait; the loop exits only when the running flag
                // is cleared or a later start() replaced this thread.
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {}
        }

        synchronized (THREAD_LOCK) {
            if (networkPollThread == Thread.currentThread()) {
                networkPollThread = null;
            }
        }
    }
}

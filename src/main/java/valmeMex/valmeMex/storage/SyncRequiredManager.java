/*
 * Passes sync-required reasons to a single listener. Reasons raised while no listener is set are
 * queued in arrival order and delivered when setOnSyncRequiredListener receives a non-null
 * listener. All state is guarded by listenerLock, so callbacks run on the caller's thread while
 * the lock is held.
 */
package valmeMex.valmeMex.storage;

import java.util.ArrayDeque;
import java.util.Queue;

public class SyncRequiredManager {

    private static SyncRequiredManager instance;

    private static final Object listenerLock = new Object();

    private OnSyncRequiredListener listener;
    private Queue<String> toNotify = new ArrayDeque<>();

    public interface OnSyncRequiredListener{
        void onSyncRequired(String reason);
    }

    public static synchronized SyncRequiredManager getInstance(){
        synchronized (listenerLock) {
            if (instance == null) {
                instance = new SyncRequiredManager();
            }
            return instance;
        }
    }

    private SyncRequiredManager(){
    }

    public void setOnSyncRequiredListener(OnSyncRequiredListener listener){
        synchronized(listenerLock) {
            this.listener = listener;
            if (listener != null) {
                // Drains every reason queued while no listener was set, oldest first, before any
                // new notify can run, because both methods hold the same lock.
                while (!toNotify.isEmpty()) {
                    this.listener.onSyncRequired(toNotify.poll());
                }
            }
        }
    }

    public void notifySyncRequired(String reason){
        synchronized (listenerLock) {
            if (listener != null) {
                listener.onSyncRequired(reason);
            } else {
                toNotify.add(reason);
            }
        }
    }
}

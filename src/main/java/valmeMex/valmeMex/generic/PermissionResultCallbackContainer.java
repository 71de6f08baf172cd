/*
 * Keeps one pending permission callback per request code. registerCallback must run before
 * executeCallback for the same code, and executing a callback consumes its entry, so that code can
 * be registered again.
 */
package valmeMex.valmeMex.generic;

import java.util.HashMap;

public class PermissionResultCallbackContainer {

    private HashMap<Integer, PermissionResultCallback> callbacks = new HashMap<>();

    public void registerCallback(Integer requestCode, PermissionResultCallback callback) {
        if (callbacks.containsKey(requestCode)) {
            throw new IllegalStateException("already have callback for key: " + requestCode);
        } else {
            callbacks.put(requestCode, callback);
        }
    }

    public void executeCallback(Integer requestCode, int[] grantResults, Status permissionsGrantResult) {
        if (!callbacks.containsKey(requestCode)) {
            throw new IllegalStateException("do not have callback for key " + requestCode);
        } else {
            // If the callback throws, the removal below is skipped and the code stays registered,
            // so a later registerCallback with it fails.
            callbacks.get(requestCode).onPermissionResult(grantResults, permissionsGrantResult);
            // remove from callback so we can call again
            callbacks.remove(requestCode);
        }
    }
}

package valmeMex.valmeMex.generic;

/**
 * Receives the result of a permission request. status is Success only when every requested
 * permission was granted.
 */
public interface PermissionResultCallback {
    void onPermissionResult(int[] permissionResult, Status status);
}

/*
 * Abstraction for checking, explaining and requesting runtime permissions, with request results
 * delivered to a PermissionResultCallback.
 */
package permission;

public interface PermissionRequester {
    void requestPermissions(String[] permissions, int requestCode, PermissionResultCallback permissionResultCallback);

    int checkSelfPermission(String permission);

    boolean shouldShowRequestPermissionRationale(String permission);
}

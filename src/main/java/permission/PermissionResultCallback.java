package permission;

/**
 * Receives the result of a runtime permission request made through a React activity. Returning
 * true means the request was handled, and the listener is dropped.
 */
public interface PermissionResultCallback {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

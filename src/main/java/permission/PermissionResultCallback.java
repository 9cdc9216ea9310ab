package permission;

/**
 * Receives the results of a permission request made through {@link PermissionRequester}.
 */
public interface PermissionResultCallback {
    /**
     * @return true when this callback is done and can be dropped; false keeps it for later results.
     */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

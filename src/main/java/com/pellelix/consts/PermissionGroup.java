/*
 * Pairs each set of runtime permissions with its own request code. The caller asks for a group and
 * later tells the results apart by that code. Several groups hold the same permissions, so only
 * the code shows which feature made the request.
 */
package com.pellelix.consts;

import android.Manifest;

public interface PermissionGroup {
    String[] MUST = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    int MUST_CODE = 101;

    /**
     * Holds the same storage permissions as MUST; code 102 instead of 101 is what separates the
     * version-check flow from the start-up check.
     */
    String[] CHECK_VERSION = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    int CHECK_VERSION_CODE = 102;

    String[] CHOOSE_IMG = new String[]{Manifest.permission.CAMERA};
    int CHOOSE_IMG_CODE = 103;

    String[] CHOOSE_IMG_OR_VIDEO = new String[]{Manifest.permission.CAMERA};
    int CHOOSE_IMG_OR_VIDEO_CODE = 104;

    String[] QR_CODE = new String[]{Manifest.permission.CAMERA};
    int QR_CODE_CODE = 105;

    /**
     * Location permissions come along with the Bluetooth ones, so granting only BLUETOOTH and
     * BLUETOOTH_ADMIN still leaves this group incomplete.
     */
    String[] PERMISSION_BLUETOOTH = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    int PERMISSION_BLUETOOTH_CODE = 106;

    String[] LOCATION = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    int LOCATION_CODE = 107;

    /**
     * 存储空间
     */
    int DOWNLOAD_FILE_CODE = 108;
}
